/*
 * Tests records, the podium, name entry, progress and resets in the running game. Records are
 * written straight into the record stores with TrackRecords before a ride, so the finish screen
 * has known times to place the ride among. Progress is checked by exiting and restarting with the
 * stores kept, then reading which modes, tracks and bikes are still marked "[закрыт]".
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The records, the podium and the progress, in the emulator.
 */
public class RecordsTest extends Phone {

    /**
     * Opens the records of one mode and track, inserts each time under the given name, then saves
     * and closes; a time of 1 shows as 00:00.01, so times are in hundredths.
     */
    private static void record(int mode, int track, String name, long... times) {
        TrackRecords records = new TrackRecords();
        records.open(mode, track);
        for (long time : times)
            records.insert(0, name.getBytes(), time);
        records.save();
        records.close();
    }

    /**
     * Waits for the Alert, checks its title, then waits until the game screen is shown again.
     */
    private static void waitForAlert(String title) throws InterruptedException {
        waitFor(() -> Display.getDisplay(micro).getCurrent() instanceof Alert);
        assertEquals(title, ((Alert) Display.getDisplay(micro).getCurrent()).getTitle());
        waitFor(() -> Display.getDisplay(micro).getCurrent() == micro.screen);
    }

    /**
     * From the finish menu: Игра, На главную, Выход; then a new start, and the list of Режим.
     */
    private static void exitStartAgainAndListTheModes() throws Exception {
        choose("Игра");
        choose("На главную");
        choose("Выход");
        start(true);
        choose("Игра");
        choose("Режим");
    }

    @Test
    public void podiumTakesANameAndTheFinishShowsTheBestThree() throws Exception {
        start(false);
        // A record of one hundredth beats any real ride, so the ride comes second and is asked for
        // a name.
        record(0, 0, "BBB", 1);
        key(FIRE, FIRE);
        ride();
        assertEquals("Второе место!", lines().get(0));
        assertEquals(asList("Ок", "Введите имя:AAA"), lines().subList(2, 4));
        choose("Введите имя");
        // UP turns the first letter from A to B, DOWN wraps the second from A to Z, and UP, UP
        // makes the third C; LEFT then FIRE ends entry without a change.
        key(UP, RIGHT, DOWN, RIGHT, UP, UP, LEFT, FIRE);
        assertEquals("Введите имя:BZC", lines().get(3));
        key(FIRE);
        assertTrue(lines().get(0).startsWith("Время: 00:"));
        assertEquals("1. BBB 00:00.01", lines().get(1));
        // substring(6) takes " 00:SS.hh" from the time line, so the second podium row must carry
        // the time just ridden.
        assertEquals("2. BZC" + lines().get(0).substring(6), lines().get(2));
        assertTrue(String.join(" ", lines()).contains("1 из 3 треков из уровня Тренировка пройдено."));
    }

    @Test
    public void slowerTimeGoesStraightToTheFinishMenu() throws Exception {
        start(false);
        // Three faster records leave the ride fourth, so no name is asked and the finish shows the
        // three stored times.
        record(0, 0, "BBB", 1, 2, 3);
        key(FIRE, FIRE);
        ride();
        assertTrue(lines().get(0).startsWith("Время:"));
        assertEquals(asList("1. BBB 00:00.01", "2. BBB 00:00.02", "3. BBB 00:00.03"), lines().subList(1, 4));
    }

    @Test
    public void finishingAModeOpensTheNextAndGivesABike() throws Exception {
        start(false);
        key(FIRE, FIRE);
        // Rides all three training tracks in a row through the Следующий line.
        for (String next : asList("Холмы", "Долина")) {
            ride();
            key(FIRE);
            choose("Следующий: " + next);
        }
        ride();
        key(FIRE);
        // Finishing Тренировка saves mode 1, gives the 120 km/h bike and announces it with an
        // Alert.
        assertEquals(1, micro.gameMenu.getSavedMode());
        assertTrue(String.join(" ", lines()).contains("Он теперь твой:120 км/ч"));
        waitForAlert("Получен новый байк");
        exitStartAgainAndListTheModes();
        assertEquals(asList("Тренировка", "Соревнование", "Чемпионат"), lines());
        key(FIRE);
        choose("Трек");
        assertEquals(asList("Старт", "Холмы", "Долина"), lines());
        key(FIRE);
        choose("Байк");
        assertEquals(asList("80 км/ч", "120 км/ч", "180 км/ч [закрыт]"), lines());
    }

    @Test
    public void recordsMenuStepsThroughTheOpenBikes() throws Exception {
        start(false);
        choose("Игра");
        choose("Рекорды");
        assertEquals(asList("Старт", "Байк: 80 км/ч", "Рекордов нет", "Вернуться"), lines());
        // With only the 80 km/h bike open, RIGHT leaves the bike line as it is.
        key(RIGHT);
        assertEquals("Байк: 80 км/ч", lines().get(1));
        command("Вернуться");
        // A record written while the menu is open shows up when Рекорды is opened again.
        record(0, 0, "BBB", 1);
        choose("Рекорды");
        assertEquals(asList("Старт", "Байк: 80 км/ч", "1. BBB 00:00.01", "Вернуться"), lines());
    }

    @Test
    public void resetsDeleteEveryRecord() throws Exception {
        start(false);
        record(0, 0, "BBB", 1);
        record(1, 2, "BBB", 1);
        choose("Настройки");
        choose("Сброс рекордов");
        choose("Да");
        waitForAlert("Сброшено");
        // Both resets delete every store except "Dem".
        assertArrayEquals(new String[] {"Dem"}, RecordStore.listRecordStores());
        record(2, 0, "BBB", 1);
        choose("Сброс рекордов");
        choose("Общий сброс");
        choose("Да");
        waitFor(() -> !Micro.running);
        assertArrayEquals(new String[] {"Dem"}, RecordStore.listRecordStores());
    }

    @Test
    public void playerRkeFindsEverythingOpen() throws Exception {
        start(false);
        key(FIRE, FIRE);
        ride();
        choose("Введите имя");
        // Each letter needs (letter − 'A') UPs from A and then RIGHT; 'R' takes 17. The two FIREs
        // confirm the name and leave the finish screen.
        for (int letter : new int[] {'R', 'K', 'E'}) {
            for (int k = 'A'; k < letter; k++)
                key(UP);
            key(RIGHT);
        }
        key(FIRE, FIRE);
        exitStartAgainAndListTheModes();
        assertEquals(asList("Тренировка", "Соревнование", "Чемпионат"), lines());
        // DOWN, DOWN, FIRE picks Чемпионат, whose tracks and all four bikes are open for this
        // name.
        key(DOWN, DOWN, FIRE);
        choose("Трек");
        assertEquals(asList("Спуск", "Обрыв", "Demon235"), lines());
        key(FIRE);
        choose("Байк");
        assertEquals(asList("80 км/ч", "120 км/ч", "180 км/ч", "220 км/ч"), lines());
        key(FIRE);
        choose("Рекорды");
        key(RIGHT);
        assertEquals(asList("Спуск", "Байк: 120 км/ч", "Рекордов нет", "Вернуться"), lines());
    }
}
