/*
 * Tests the game's menus by driving the running MIDlet through the Phone helpers. Each test starts
 * the game, sends key codes and command actions, and reads back the lines, selection and title of
 * the current MenuScreen. start(false) empties the in-memory record stores and start(true) keeps
 * them, so the test can check what was saved before an exit. One test swaps the emulator's record
 * store manager for one that refuses the store "Dem" and restores the old manager in a finally
 * block. Help pages are also measured against the default font and the screen width.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The menus of GameMenu, driven by keys and commands in the emulator.
 */
public class MenuTest extends Phone {

    @Test
    public void mainMenuMovesChoosesAndGoesBack() throws Exception {
        start(false);
        // A fresh start shows the main menu with its first line selected and "Ок" as the only
        // command.
        assertEquals(asList("Игра", "Настройки", "Справка", "Автор", "Выход"), lines());
        assertEquals("Игра", selected());
        assertEquals(asList("Ок"), labels());
        key(DOWN);
        assertEquals("Настройки", selected());
        // UP returns the selection to Игра and FIRE opens it; the submenu takes the chosen line's
        // text as its title.
        key(UP, FIRE);
        assertEquals("Игра", menu().title);
        command("Вернуться");
        assertEquals("Главное меню", menu().title);
        key(DOWN);
        command("Ок");
        assertEquals("Настройки", menu().title);
    }

    /**
     * Collects command labels in the order that commands() reads them, by reflection, from
     * micro.screen.
     */
    private static java.util.List<String> labels() {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (javax.microedition.lcdui.Command command : commands())
            labels.add(command.getLabel());
        return labels;
    }

    @Test
    public void gameMenuStepsValuesOpensListsAndRefusesLocked() throws Exception {
        start(false);
        key(FIRE);
        // With emptied stores the game menu shows its defaults: Тренировка, the first track and
        // the 80 km/h bike.
        assertEquals(asList("Поехали>", "Режим: Тренировка", "Трек: Старт", "Байк: 80 км/ч", "Рекорды", "На главную"), lines());
        // RIGHT steps the selected value, and the track line follows the new mode to that mode's
        // first track.
        key(DOWN, RIGHT);
        assertEquals("Режим: Соревнование", selected());
        assertEquals("Трек: Трамплин", lines().get(2));
        // FIRE on a value line opens a list of its choices with the current one selected; locked
        // entries carry "[закрыт]" but can still be picked.
        key(FIRE);
        assertEquals(asList("Тренировка", "Соревнование", "Чемпионат [закрыт]"), lines());
        assertEquals("Соревнование", selected());
        key(DOWN, FIRE);
        assertEquals("Режим: Чемпионат [закрыт]", lines().get(1));
        assertEquals("Трек: Спуск [закрыт]", lines().get(2));
        // Picking Чемпионат showed a locked track; two LEFTs step the mode back through
        // Соревнование to Тренировка.
        key(DOWN, LEFT, LEFT);
        assertEquals("Режим: Тренировка", selected());
        key(DOWN, FIRE);
        assertEquals(asList("Старт", "Холмы [закрыт]", "Долина [закрыт]"), lines());
        assertEquals("Старт", selected());
        key(DOWN, FIRE);
        assertEquals("Трек: Холмы [закрыт]", lines().get(2));
        // Firing Поехали with a locked track shows an Alert instead of starting, so the game stays
        // in the menus and no race is drawn.
        key(FIRE);
        waitFor(() -> Display.getDisplay(micro).getCurrent() instanceof Alert);
        assertEquals("Ты еще не готов", ((Alert) Display.getDisplay(micro).getCurrent()).getTitle());
        assertTrue(Micro.inMenus);
        assertFalse(micro.screen.raceShown);
    }

    @Test
    public void settingsFlipAndAreReadBackAfterExit() throws Exception {
        start(false);
        choose("Настройки");
        assertEquals(asList("Джойстик: Да", "Объёмный трек: Да", "Тени: Да", "Байкер: Да", "Байк: Да",
                "Управление: Режим 1", "Движение камеры: Да", "Сброс рекордов", "Вернуться"), lines());
        // FIRE flips Джойстик, RIGHT flips Объёмный трек, LEFT flips Тени, and two more FIREs flip
        // Байкер and Байк, so FIRE, LEFT and RIGHT all toggle a yes/no line.
        key(FIRE, DOWN, RIGHT, DOWN, LEFT, DOWN, FIRE, DOWN, FIRE);
        assertFalse(Tracks.volumeTrack || Tracks.shadows);
        // With those five switched off, getControlFlags() reads 0.
        assertEquals(0, micro.gameMenu.getControlFlags());
        key(DOWN, FIRE);
        assertEquals("Управление: Режим 2", selected());
        // Two more FIREs bring the scheme round to Режим 1, so FIRE cycles the scheme.
        key(FIRE, FIRE);
        assertEquals("Управление: Режим 1", selected());
        // RIGHT steps the scheme to Режим 2, and DOWN, FIRE turns off camera movement.
        key(RIGHT, DOWN, FIRE);
        java.util.List<String> settings = lines();
        assertEquals(asList("Джойстик: Нет", "Объёмный трек: Нет", "Тени: Нет", "Байкер: Нет", "Байк: Нет",
                "Управление: Режим 2", "Движение камеры: Нет"), settings.subList(0, 7));
        command("Вернуться");
        key(UP);
        choose("Игра");
        // Each DOWN, RIGHT steps mode, track and bike in turn, which can leave locked choices
        // selected.
        key(DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        java.util.List<String> game = lines();
        command("Вернуться");
        choose("Выход");
        // Выход clears Micro.running, and the emulator no longer reports this MIDlet as the
        // current one.
        waitFor(() -> !Micro.running);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != micro);
        // The stores are kept, so every value read back after this restart was saved before the
        // exit.
        start(true);
        choose("Настройки");
        assertEquals(settings, lines());
        assertFalse(Tracks.volumeTrack || Tracks.shadows);
        command("Вернуться");
        key(UP);
        choose("Игра");
        assertEquals(asList("Режим: Соревнование", "Трек: Прыжки [закрыт]", "Байк: 120 км/ч [закрыт]"), game.subList(1, 4));
        assertEquals(game, lines());
    }

    @Test
    public void withoutItsStoreTheGameStillStartsAndGoesToTheNextTrack() throws Exception {
        start(false);
        // The replacement manager throws only for the store "Dem" and hands every other name to
        // the in-memory manager.
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        MemoryRecordStoreManager failing = new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                if (name.equals("Dem"))
                    throw new RecordStoreNotFoundException(name);
                return super.openRecordStore(name, create);
            }
        };
        // init must run before the manager is installed; the game is then restarted so that it
        // opens its stores through the refusing manager.
        failing.init(phone);
        phone.setRecordStoreManager(failing);
        try {
            start(false);
            // Without its store the game still shows its default locks.
            key(FIRE, DOWN, FIRE);
            assertEquals(asList("Тренировка", "Соревнование", "Чемпионат [закрыт]"), lines());
            // UP, FIRE picks Тренировка, and UP, FIRE starts the race from Поехали.
            key(UP, FIRE, UP, FIRE);
            ride();
            key(FIRE);
            choose("Следующий");
            waitFor(() -> micro.screen.raceShown);
        } finally {
            // The normal manager comes back even when an assertion fails, so later tests get
            // working stores.
            phone.setRecordStoreManager(stores);
        }
    }

    @Test
    public void resetsAskFirstAndGeneralResetRestoresDefaults() throws Exception {
        start(false);
        choose("Настройки");
        // DOWN, DOWN, FIRE turns Тени off, which lets the general reset show later that defaults
        // come back.
        key(DOWN, DOWN, FIRE);
        assertEquals("Тени: Нет", selected());
        choose("Сброс рекордов");
        // Each reset asks first with Нет preselected, so a single FIRE leaves without deleting
        // anything.
        assertEquals("Нет", selected());
        key(FIRE);
        assertEquals("Настройки", menu().title);
        choose("Сброс рекордов");
        choose("Общий сброс");
        assertEquals("Нет", selected());
        key(FIRE);
        // Answering Нет to the general reset returns to the reset menu, not to Настройки.
        assertEquals("Сбросить рекорды?", menu().title);
        choose("Общий сброс");
        // Confirming the general reset ends the MIDlet; after a restart that keeps the stores,
        // Тени reads Да again.
        choose("Да");
        waitFor(() -> !Micro.running);
        start(true);
        choose("Настройки");
        assertEquals("Тени: Да", lines().get(2));
    }

    @Test
    public void helpPagesFitTheScreenAndScrollToTheirEnd() throws Exception {
        start(false);
        choose("Справка");
        assertEquals(asList("Смысл игры", "Управление", "Байк", "Рекорды", "Настройки", "Вернуться"), lines());
        // On each help page every line must fit the screen width, and 60 DOWNs must reach the end
        // with Вернуться selected; FIRE then goes back to the help list.
        for (String page : asList("Смысл игры", "Управление", "Байк", "Рекорды", "Настройки")) {
            choose(page);
            assertEquals(page, menu().title);
            for (String line : lines())
                assertTrue(line, Font.getDefaultFont().stringWidth(line) <= micro.screen.getWidth());
            for (int k = 0; k < 60; k++)
                key(DOWN);
            // top plus the visible row count reaching the line count means that the last line is
            // on screen.
            assertTrue(menu().top + menu().rows() >= lines().size());
            assertEquals("Вернуться", selected());
            key(FIRE);
        }
        command("Вернуться");
        choose("Автор");
        // The author line is matched with its leading spaces exactly as they stand.
        assertTrue(lines().contains("          Автор: Nomad"));
    }
}
