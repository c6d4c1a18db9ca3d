/*
 * Runs the game's menu system: it builds the menu screens, their items and links, saves settings
 * and unlock progress, and routes input to whichever menu is current. initStage must be called
 * with stages 1 through 7 in order before any other method. Settings and progress live in a
 * 19-byte array that is loaded from, and written back to, a single record in the "Dem" record
 * store. runScreen is the menu loop entered from the game: it chooses the first menu from a screen
 * code, keeps the race stepping and repainting, and returns when Micro.inMenus or Micro.running
 * clears or currentMenu becomes null. Menu items call back into onAction, which starts races,
 * applies settings, handles resets and moves between menus through setCurrent. finishRace records
 * a time and advances unlock progress after each race.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runnable is used only so that showAlert can put its alert on the display from a new thread.
 */
public class GameMenu implements MenuListener, Runnable {

    // Saved settings record; a slot holding -127 has never been written
    private byte recordData[];
    private Micro micro;
    /**
     * Best times per track. runScreen and loadRecords open it for one mode and track, and
     * finishRace or loadRecords close it after reading the rows.
     */
    private TrackRecords results;
    /**
     * A null value stops drawing in paintScreen and ends runScreen's loop; closeStore sets it this
     * way.
     */
    public MenuScreen currentMenu;
    private Command okCommand;
    private Command backCommand;
    private MenuScreen mainMenu;
    private MenuScreen gameMenu;
    private MenuScreen settingsMenu;
    private MenuScreen authorMenu;
    private MenuScreen helpMenu;
    private MenuScreen resetRecordsMenu;
    private MenuScreen resetAllMenu;
    private MenuScreen finishMenu;
    private MenuScreen trackInfoMenu;
    private MenuLink playLink;
    private MenuLink settingsLink;
    private MenuLink helpLink;
    private MenuItem modeItem;
    private MenuScreen modeMenu;
    private MenuItem trackItem;
    private MenuScreen trackMenu;
    private MenuItem bikeChoiceItem;
    private MenuScreen bikeChoiceMenu;
    private MenuScreen recordsMenu;
    private MenuLink recordsLink;
    private MenuItem departItem;
    private MenuItem joystickItem;
    private MenuItem volumeItem;
    private MenuItem shadowItem;
    private MenuItem bikerItem;
    private MenuItem bikeItem;
    private MenuItem controlItem;
    private MenuItem cameraItem;
    private MenuLink resetRecordsLink;
    private MenuLink resetAllLink;
    private MenuItem yesItem;
    private MenuItem noItem;
    private MenuLink authorLink;
    private MenuScreen meaningMenu;
    private MenuLink meaningLink;
    private MenuScreen controlMenu;
    private MenuLink controlLink;
    private MenuScreen bikeMenu;
    private MenuLink bikeLink;
    private MenuScreen helpRecordsMenu;
    private MenuLink helpRecordsLink;
    private MenuScreen settingsHelpMenu;
    private MenuLink settingsHelpLink;
    private MenuScreen nameMenu;
    private MenuItem backItem;
    private MenuItem gameItem;
    private MenuItem continueItem;
    private MenuItem toMainItem;
    private MenuItem exitItem;
    private MenuItem restartItem;
    private MenuItem trackRunItem;
    private MenuItem okItem;
    private MenuItem nameItem;
    /**
     * Time of the last race, set by setRaceTime and formatted as hundredths of a second; it is -1
     * until the first race.
     */
    private long raceTime;
    /**
     * seconds and hundredths are side results written by formatTime.
     */
    private int seconds;
    private int hundredths;
    private String timeString;
    /**
     * Three name bytes, defaulting to three 'A' characters; nameMenu edits this array and
     * setCurrent(finishMenu) reads it back.
     */
    private byte playerName[];
    /**
     * Highest unlocked track index for each of the three modes; -1 marks a mode whose tracks are
     * all closed, as mode 2 is by default.
     */
    byte trackProgress[] = new byte[3];
    /**
     * Highest unlocked bike index, from 0 up to 3; reaching 3 switches the bike list to four
     * names.
     */
    byte bikeLevel = 0;
    byte modeLevel = 0;
    /**
     * Last track chosen in each mode, so switching modes restores the track the player had picked
     * there.
     */
    int[] trackChoices = {
        0, 0, 0
    };
    String[][] trackNames;
    String bikeNames[] = new String[3];
    String bikeNamesFull[];
    private RecordStore recordStore;
    /**
     * Id of the settings record in the store; -1 means none exists yet, so the next saveState adds
     * one.
     */
    private int recordId = -1;
    /**
     * Gates every store access and every write into recordData; when it is false, changes last
     * only until the program ends.
     */
    private boolean storeOpen;
    private Image background;
    TextLine authorInfo;
    /**
     * pickedMode and pickedTrack hold the mode and track of the race last entered from a menu,
     * used by restart, next and return.
     */
    private int pickedMode;
    private int pickedTrack;
    /**
     * Set by finishRace when the last track of a mode has just been completed, which hides the
     * "next track" item.
     */
    private boolean raceFinished;
    /**
     * Set when the menus ask the game to start a race; consumeGameRequest reads it once and clears
     * it.
     */
    private boolean gameRequested;
    private boolean hasPointer;
    /**
     * Monitor that the menu loop waits on to pace frames while the race keeps moving.
     */
    private Object lock;
    /**
     * Bike index whose times are shown on the records menu; left and right keys change it there.
     */
    public int listIndex;
    private String modeNames[] = {
        "Тренировка", "Соревнование", "Чемпионат"
    };
    private long startMillis;
    /**
     * These bytes are loaded from the record in stage 3 and become the starting values of the menu
     * items built in stage 5.
     */
    private byte volumeTrackSaved;
    private byte shadowSaved;
    private byte bikerSaved;
    private byte bikeSaved;
    private byte controlSaved;
    private byte cameraSaved;
    private byte trackSaved;
    private byte savedMode;
    private byte savedBike;
    private byte joystickSaved;
    private byte extraSaved;
    private String yesNoNames[] = null;
    private String controlNames[] = null;
    /**
     * One empty line, added several times to help menus as a blank spacer.
     */
    private TextLine hintItem;
    /**
     * When true, paintScreen draws nothing; setCurrent and runScreen both clear it.
     */
    public boolean skipPaint;
    /**
     * Most recent alert built by showAlert; run displays it.
     */
    private Alert alert;

    /**
     * Only stores micro and makes the spacer line here; the rest of the setup waits for initStage.
     */
    public GameMenu(Micro micro) {
        startMillis = 0L;
        volumeTrackSaved = 0;
        shadowSaved = 0;
        bikerSaved = 0;
        bikeSaved = 0;
        controlSaved = 0;
        cameraSaved = 0;
        trackSaved = 0;
        savedMode = 0;
        savedBike = 0;
        joystickSaved = 0;
        extraSaved = 0;
        yesNoNames = null;
        controlNames = null;
        hintItem = null;
        skipPaint = false;
        alert = null;
        this.micro = micro;
        hintItem = new TextLine("", micro);
    }

    /**
     * Setup split into stages 1 to 7, run in that order. Stage 2 needs the store from 1. Stage 3
     * needs recordData and playerName from 1 and 2. Stage 5 uses savedMode, trackNames and
     * bikeNames from 3 and the menus from 4. Stage 6 adds the items made in 5. Stage 7 ends by
     * showing the main menu.
     */
    public void initStage(int stage) {
        switch (stage) {
            case 1:
                // The lock must exist before runScreen's frame pacing waits on it.
                lock = new Object();
                // Whether the screen takes pointer events decides if the joystick item, its record
                // slot and its help text exist at all.
                hasPointer = micro.screen.hasPointerEvents();
                playerName = new byte[]{
                    65, 65, 65
                };
                yesNoNames = new String[]{
                        "Да", "Нет"
                };
                controlNames = new String[]{
                        "Режим 1", "Режим 2", "Режим 3"
                };
                results = new TrackRecords();
                raceTime = -1L;
                seconds = -1;
                hundredths = -1;
                timeString = null;
                storeOpen = false;
                // Every slot starts at -127, the marker for never written, so readSavedByte falls
                // back to defaults for anything the stored record lacks.
                recordData = new byte[19];
                for (int j = 0; j < 19; j++)
                    recordData[j] = -127;

                try {
                    // The store is created if it is missing. If opening fails, storeOpen stays
                    // false and stages 2 and 3 and saveState then neither read nor write it.
                    recordStore = RecordStore.openRecordStore("Dem", true);
                    storeOpen = true;
                } catch (RecordStoreException exception) {
                    storeOpen = false;
                }
                return;

            case 2:
                recordId = -1;
                RecordEnumeration enumeration = null;
                // With no store open nothing is read, and the new player's defaults below apply.
                try {
                    if (storeOpen)
                        enumeration = recordStore.enumerateRecords(null, null, false);
                } catch (RecordStoreNotOpenException exception) {
                    return;
                }
                if (enumeration != null && enumeration.numRecords() > 0) {
                    byte record[] = null;
                    try {
                        // Only the first record is read. reset and nextRecordId then fetch that
                        // same record's id, so saveState overwrites it instead of adding another.
                        record = enumeration.nextRecord();
                        enumeration.reset();
                        recordId = enumeration.nextRecordId();
                    } catch (RecordStoreException exception) {
                        enumeration.destroy();
                        return;
                    }
                    // A record longer than 19 bytes is ignored and every slot stays unwritten. A
                    // shorter one fills only its prefix, and the remaining slots keep -127.
                    if (record.length <= 19)
                        System.arraycopy(record, 0, recordData, 0, record.length);
                }
                if (enumeration != null)
                    enumeration.destroy();
                // readSaved turns only the first byte into -1 when the name slots were never
                // written, so checking name[0] is enough to keep the default name.
                byte name[] = readSaved(16, (byte) -1);
                if (!(name == null || name[0] == -1)) {
                    for (int k = 0; k < 3; k++)
                        playerName[k] = name[k];

                }
                // The player name "RKE" unlocks every track and bike
                if (playerName[0] != 82 || playerName[1] != 75 || playerName[2] != 69) {
                    // Defaults: bike 0 only, modes 0 and 1 open, the first track open in those two
                    // modes, and mode 2 closed with -1.
                    bikeLevel = 0;
                    modeLevel = 1;
                    trackProgress[0] = 0;
                    trackProgress[1] = 0;
                    trackProgress[2] = -1;
                } else {
                    bikeLevel = 3;
                    modeLevel = 2;
                    // Each mode's progress is set to the last index of its track list, opening
                    // every track.
                    trackProgress[0] = (byte) (micro.tracks.names[0].length - 1);
                    trackProgress[1] = (byte) (micro.tracks.names[1].length - 1);
                    trackProgress[2] = (byte) (micro.tracks.names[2].length - 1);
                }
                return;

            case 3:
                // Each read falls back to the field's current value when its slot holds -127.
                volumeTrackSaved = readSavedByte(0, volumeTrackSaved);
                shadowSaved = readSavedByte(1, shadowSaved);
                bikerSaved = readSavedByte(2, bikerSaved);
                bikeSaved = readSavedByte(3, bikeSaved);
                controlSaved = readSavedByte(14, controlSaved);
                cameraSaved = readSavedByte(4, cameraSaved);
                trackSaved = readSavedByte(11, trackSaved);
                savedMode = readSavedByte(10, savedMode);
                savedBike = readSavedByte(12, savedBike);
                extraSaved = readSavedByte(15, extraSaved);
                pickedMode = savedMode;
                pickedTrack = trackSaved;
                if (hasPointer)
                    joystickSaved = readSavedByte(13, joystickSaved);
                // Stored unlock progress is applied only for names other than "RKE", so that name
                // keeps the full unlocks from stage 2.
                if (playerName[0] != 82 || playerName[1] != 75 || playerName[2] != 69) {
                    bikeLevel = readSavedByte(5, bikeLevel);
                    modeLevel = readSavedByte(6, modeLevel);
                    for (int mode = 0; mode < 3; mode++)
                        trackProgress[mode] = readSavedByte(7 + mode, trackProgress[mode]);

                }
                // A stored mode outside 0..2 throws here. Mode and track are then both reset to 0;
                // for example, a saved mode of 5 becomes mode 0 with track 0.
                try {
                    trackChoices[savedMode] = trackSaved;
                } catch (ArrayIndexOutOfBoundsException exception) {
                    savedMode = 0;
                    trackSaved = 0;
                    trackChoices[savedMode] = trackSaved;
                }
                // In the yes/no items, index 0 is "yes", so a stored 0 turns the feature on.
                Tracks.volumeTrack = volumeTrackSaved == 0;
                Tracks.shadows = shadowSaved == 0;
                micro.race.setCameraAhead(cameraSaved == 0);
                micro.screen.setControlScheme(controlSaved);
                micro.screen.setJoystick(joystickSaved == 0);
                String firstBikeNames[] = {
                    "80 км/ч", "120 км/ч", "180 км/ч"
                };
                bikeNamesFull = new String[]{
                        "80 км/ч", "120 км/ч", "180 км/ч", "220 км/ч"
                };
                // This is the same array object as micro.tracks.names, not a copy made here.
                trackNames = micro.tracks.names;
                // Only three bike names are offered until bikeLevel reaches 3. Then the fourth is
                // shown too.
                if (bikeLevel < 3)
                    bikeNames = firstBikeNames;
                else
                    bikeNames = bikeNamesFull;
                // The records menu starts on the bike that was chosen last.
                listIndex = savedBike;
                return;

            case 4:
                // The third constructor argument is the menu that back leads to; the main menu
                // gets null.
                mainMenu = new MenuScreen("Главное меню", micro, null, null);
                gameMenu = new MenuScreen("Игра", micro, mainMenu, null);
                settingsMenu = new MenuScreen("Настройки", micro, mainMenu, null);
                authorMenu = new MenuScreen("Автор", micro, mainMenu, null);
                helpMenu = new MenuScreen("Справка", micro, mainMenu, null);
                // These four items are shared by several menus, and onAction tells them apart by
                // identity, not by title.
                backItem = new MenuItem("Вернуться", 0, this, null, false, micro, mainMenu, true);
                toMainItem = new MenuItem("На главную", 0, this, null, false, micro, mainMenu, true);
                continueItem = new MenuItem("Продолжить", 0, this, null, false, micro, mainMenu, true);
                gameItem = new MenuItem("Игра", 0, this, null, false, micro, mainMenu, true);
                // If the title offset plus the text width reaches the screen width, a row of dots is
                // shown instead.
                if (authorMenu.lineX + Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("          Автор: Nomad") >= getScreenWidth())
                    authorInfo = new TextLine("..................................", micro);
                else
                    authorInfo = new TextLine("          Автор: Nomad", micro);
                authorInfo.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // recordsMenu and finishMenu lead back to gameMenu.
                recordsMenu = new MenuScreen("Рекорды", micro, gameMenu, null);
                finishMenu = new MenuScreen("Финиш", micro, gameMenu, null);
                return;

            case 5:
                trackInfoMenu = new MenuScreen(" ", micro, gameMenu, null);
                // nameMenu edits the playerName array passed in; entering finishMenu copies the
                // name back out.
                nameMenu = new MenuScreen("Введи Имя", micro, finishMenu, playerName);
                resetRecordsMenu = new MenuScreen("Сбросить рекорды?", micro, settingsMenu, null);
                // Its parent is resetRecordsMenu, so answering "no" here returns to the
                // records-reset question rather than to settings.
                resetAllMenu = new MenuScreen("Выполнить общий сброс?", micro, resetRecordsMenu, null);
                playLink = new MenuLink("Игра", gameMenu, this);
                settingsLink = new MenuLink("Настройки", settingsMenu, this);
                helpLink = new MenuLink("Справка", helpMenu, this);
                authorLink = new MenuLink("Автор", authorMenu, this);
                // onAction sends exitItem to mainMenu's parent, which was built as null; a null
                // menu ends runScreen's loop, and runScreen then clears Micro.running.
                exitItem = new MenuItem("Выход", 0, this, null, false, micro, mainMenu, true);
                mainMenu.add(playLink);
                mainMenu.add(settingsLink);
                mainMenu.add(helpLink);
                mainMenu.add(authorLink);
                mainMenu.add(exitItem);
                // Mode and track items open on the saved mode and on the track remembered for it;
                // the bike item opens on the saved bike.
                modeItem = new MenuItem("Режим", savedMode, this, modeNames, false, micro, gameMenu, false);
                trackItem = new MenuItem("Трек", trackChoices[savedMode], this, trackNames[savedMode], false, micro, gameMenu, false);
                bikeChoiceItem = new MenuItem("Байк", savedBike, this, bikeNames, false, micro, gameMenu, false);
                // If the saved mode cannot index trackProgress, only the first track is treated as
                // unlocked.
                try {
                    trackItem.setUnlocked(trackProgress[savedMode]);
                } catch (ArrayIndexOutOfBoundsException exception) {
                    trackItem.setUnlocked(0);
                }
                // These unlock levels are what onAction checks before it lets a race start.
                modeItem.setUnlocked(modeLevel);
                bikeChoiceItem.setUnlocked(bikeLevel);
                recordsLink = new MenuLink("Рекорды", recordsMenu, this);
                recordsMenu.add(backItem);
                departItem = new MenuItem("Поехали>", 0, this, null, false, micro, mainMenu, true);
                gameMenu.add(departItem);
                gameMenu.add(modeItem);
                gameMenu.add(trackItem);
                gameMenu.add(bikeChoiceItem);
                gameMenu.add(recordsLink);
                gameMenu.add(toMainItem);
                // joystickItem stays null without pointer events, and every later use of it checks
                // hasPointer first.
                if (hasPointer)
                    joystickItem = new MenuItem("Джойстик", joystickSaved, this, yesNoNames, true, micro, settingsMenu, false);
                volumeItem = new MenuItem("Объёмный трек", volumeTrackSaved, this, yesNoNames, true, micro, settingsMenu, false);
                shadowItem = new MenuItem("Тени", shadowSaved, this, yesNoNames, true, micro, settingsMenu, false);
                bikerItem = new MenuItem("Байкер", bikerSaved, this, yesNoNames, true, micro, settingsMenu, false);
                bikeItem = new MenuItem("Байк", bikeSaved, this, yesNoNames, true, micro, settingsMenu, false);
                controlItem = new MenuItem("Управление", controlSaved, this, controlNames, false, micro, settingsMenu, false);
                cameraItem = new MenuItem("Движение камеры", cameraSaved, this, yesNoNames, true, micro, settingsMenu, false);
                resetRecordsLink = new MenuLink("Сброс рекордов", resetRecordsMenu, this);
                return;

            case 6:
                if (hasPointer)
                    settingsMenu.add(joystickItem);
                settingsMenu.add(volumeItem);
                settingsMenu.add(shadowItem);
                settingsMenu.add(bikerItem);
                settingsMenu.add(bikeItem);
                settingsMenu.add(controlItem);
                settingsMenu.add(cameraItem);
                settingsMenu.add(resetRecordsLink);
                settingsMenu.add(backItem);
                // The yes and no items are shared by both reset menus; onAction uses currentMenu
                // to decide which reset a "yes" means.
                noItem = new MenuItem("Нет", 0, this, null, false, micro, mainMenu, true);
                yesItem = new MenuItem("Да", 0, this, null, false, micro, mainMenu, true);
                resetAllLink = new MenuLink("Общий сброс", resetAllMenu, this);
                // Long text is wrapped into several lines by addText.
                addText(resetRecordsMenu, "Сброс рекордов удалит все твои достижения по времени.");
                addText(resetRecordsMenu, "Ты действительно хочешь сбросить рекорды?");
                resetRecordsMenu.add(noItem);
                resetRecordsMenu.add(yesItem);
                resetRecordsMenu.add(resetAllLink);
                addText(resetAllMenu, "Общий сброс, сбросит все и вся... Закроются все трассы, рекорды удалятся, все настройки будут преждними.");
                addText(resetAllMenu, "Ты действительно хочешь выполнить общий сброс?");
                resetAllMenu.add(noItem);
                resetAllMenu.add(yesItem);
                meaningMenu = new MenuScreen("Смысл игры", micro, helpMenu, null);
                meaningLink = new MenuLink("Смысл игры", meaningMenu, this);
                addText(meaningMenu, "Смысл прост, добраться до финиша не разбившись...      Всего есть три режима трассы, это: Тренировка\\простые трассы Соревнование\\трюковые трассы               Чемпионат\\тоже что и Соревнование только чуть в другую сторону                   На каждой трассе двух режимов игры, а это: Соревнование, Чемпионат.     Можно делать ниебовые трюки!                             Эти режимы сделаны спец. для трюков.                                                                                                                                                           P.S. Ну что вперед!");
                meaningMenu.add(backItem);
                helpMenu.add(meaningLink);
                controlMenu = new MenuScreen("Управление", micro, helpMenu, null);
                controlLink = new MenuLink("Управление", controlMenu, this);
                addText(controlMenu, "- " + controlNames[0] + " -");
                addText(controlMenu, "Нахер оно тебе сдалось, на трассе научишься ездить");
                // The shared empty line separates the description of each control scheme.
                controlMenu.add(hintItem);
                addText(controlMenu, "- " + controlNames[1] + " -");
                addText(controlMenu, "Нахер оно тебе сдалось, на трассе научишься ездить");
                controlMenu.add(hintItem);
                addText(controlMenu, "- " + controlNames[2] + " -");
                addText(controlMenu, "Нахер оно тебе сдалось, на трассе научишься ездить");
                controlMenu.add(backItem);
                helpMenu.add(controlLink);
                bikeMenu = new MenuScreen("Байк", micro, helpMenu, null);
                bikeLink = new MenuLink("Байк", bikeMenu, this);
                addText(bikeMenu, "Но без этого никак! На своих двоих (колесах) на Чемпионат тебя точно не пустят, да и байк там нужен мощный, поэтому единственная надежда это его заработать...                    С детства у тебя есть мечта получить байк Джона Милтона - самого известного гонщика этих трасс, но чтобы добиться этого нужно пройти все трассы и добраться до последнему и самому трюковому треку Demon235 именно на нем у Милтона отказали тормаза... Но байк остался в целости, и местные заводилы теперь ищут дурака который бы его забрал пройдя при этом знаминитую трассу...                                                         Пройдя режим Тренировки твой спонсор достанет для тебя байк 120 км/ч, ну а там дальше зависит от тебя...                                                                                                                                                                                P.S. Ну так то все.");
                bikeMenu.add(backItem);
                helpMenu.add(bikeLink);
                helpRecordsMenu = new MenuScreen("Рекорды", micro, helpMenu, null);
                helpRecordsLink = new MenuLink("Рекорды", helpRecordsMenu, this);
                addText(helpRecordsMenu, "Если честно здесь не смотрят за какое время ты прошел трек - здесь смотрят как красиво ты его прошел.");
                helpRecordsMenu.add(backItem);
                helpMenu.add(helpRecordsLink);
                return;

            case 7:
                settingsHelpMenu = new MenuScreen("Настройки", micro, helpMenu, null);
                settingsHelpLink = new MenuLink("Настройки", settingsHelpMenu, this);
                if (hasPointer) {
                    addText(settingsHelpMenu, "Использовать джойстик: Да/Нет");
                    addText(settingsHelpMenu, " ");
                    settingsHelpMenu.add(hintItem);
                }
                addText(settingsHelpMenu, "Объёмный трек: Да/Нет");
                addText(settingsHelpMenu, "По умолчанию: <Вкл>. Включает или выключает объёмный вид трека.");
                settingsHelpMenu.add(hintItem);
                addText(settingsHelpMenu, "Тень: Да/Нет");
                addText(settingsHelpMenu, "По умолчанию: <Вкл>. Включает или выключает тень байка.");
                settingsHelpMenu.add(hintItem);
                addText(settingsHelpMenu, "Объёмный байкер: Да/Нет");
                addText(settingsHelpMenu, "По умолчанию: <Вкл>. <Вкл> делает байкера визуально объёмным, <Выкл> отображает байкера линиями.");
                settingsHelpMenu.add(hintItem);
                addText(settingsHelpMenu, "Объёмный байк: Да/Нет");
                addText(settingsHelpMenu, "По умолчанию: <Вкл>. <Вкл> делает байк визуально объёмным, <Выкл> отображает байк линиями.");
                settingsHelpMenu.add(hintItem);
                addText(settingsHelpMenu, "Управление: Режимы 1,2,3");
                addText(settingsHelpMenu, "По умолчанию: <1>. Определяет, какой тип управления будет использован во время игры. Для получения подробной информации смотрите пункт \"Управление\" в меню помощи.");
                settingsHelpMenu.add(hintItem);
                addText(settingsHelpMenu, "Движение камеры: Да/Нет");
                addText(settingsHelpMenu, "По умолчанию: <Вкл>. Включает или выключает свободное движение камеры.");
                settingsHelpMenu.add(hintItem);
                addText(settingsHelpMenu, "Сброс рекордов");
                addText(settingsHelpMenu, "Это сбросит твой счёт. Ты можешь выбрать \"Общий сброс\" чтобы сбросить всё до первоначального состояния.");
                settingsHelpMenu.add(hintItem);
                settingsHelpMenu.add(backItem);
                helpMenu.add(settingsHelpLink);
                helpMenu.add(backItem);
                addText(authorMenu, "        Gravity Demon235                Создано в 2012 году");
                addText(authorMenu, "                                             Полное имя: Петров Иван");
                authorMenu.add(authorInfo);
                authorMenu.add(backItem);
                // These titles only fill the slot for now; runScreen and finishRace set the real
                // titles before the items are shown.
                trackRunItem = new MenuItem("Трек:" + micro.tracks.getName(0, 1), 0, this, null, false, micro, mainMenu, true);
                restartItem = new MenuItem("Заново:" + micro.tracks.getName(0, 0), 0, this, null, false, micro, mainMenu, true);
                trackInfoMenu.add(continueItem);
                trackInfoMenu.add(restartItem);
                trackInfoMenu.add(settingsLink);
                trackInfoMenu.add(helpLink);
                trackInfoMenu.add(gameItem);
                okItem = new MenuItem("Ок", 0, this, null, false, micro, mainMenu, true);
                nameItem = new MenuItem("Введите имя:" + new String(playerName), 0, this, null, false, micro, mainMenu, true);
                // Both commands must exist before the setCurrent below, which removes and adds
                // backCommand.
                okCommand = new Command("Ок", Command.OK, 1);
                backCommand = new Command("Вернуться", Command.BACK, 1);
                // Showing mainMenu also stops the race through setCurrent.
                setCurrent(mainMenu, false);
                try {
                    background = Image.createImage("/raster.png");
                } catch (IOException exception) {
                    // A 1×1 fallback keeps paintBackground's steps above zero when the image
                    // cannot be loaded.
                    background = Image.createImage(1, 1);
                }
                return;
        }
    }

    /**
     * Wraps text into lines sized for the screen and appends each line to the menu in order.
     */
    private void addText(MenuScreen menu, String text) {
        TextLine[] items = TextLine.wrap(text, micro);
        for (int i = 0; i < items.length; i++)
            menu.add(items[i]);

    }

    public int getModeIndex() {
        return modeItem.getValue();
    }

    public int getTrackIndex() {
        return trackItem.getValue();
    }

    /**
     * Returns true only once for each request, so a single start request is acted on a single
     * time.
     */
    public boolean consumeGameRequest() {
        if (gameRequested) {
            gameRequested = false;
            return true;
        }
        return false;
    }

    /**
     * Stores the time, fills finishMenu and advances unlocks. It is called either directly from
     * runScreen when the time did not reach the podium, or from okItem after the name is entered.
     * Either way runScreen has already opened results for the raced track, which this method
     * closes.
     */
    private void finishRace() {
        // The time is filed under the current bike and name and saved before the rows are read
        // back.
        results.insert(bikeChoiceItem.getValue(), playerName, raceTime);
        results.save();
        // Cleared here and set again below only when the last track of the mode was raced.
        raceFinished = false;
        finishMenu.clear();
        finishMenu.add(new TextLine("Время:" + timeString, micro));
        System.gc();
        // Rows are for the current bike. Empty places come back as null and are skipped, and the
        // rest are numbered from 1.
        String rows[] = results.rows(bikeChoiceItem.getValue());
        for (int i = 0; i < rows.length; i++)
            if (rows[i] != null)
                finishMenu.add(new TextLine((i + 1) + rows[i], micro));

        results.close();
        int newBike = -1;
        // Progress moves only when the raced track was already unlocked. Example: progress 2 and
        // track 2 raced gives 3; track 0 raced gives max(1, 2), which stays 2.
        if (trackItem.getUnlocked() >= trackItem.getValue()) {
            // trackProgress for the mode becomes the larger of its old value and the value
            // getUnlocked now returns, so progress never goes down.
            trackItem.setUnlocked(trackItem.getValue() + 1 < trackProgress[modeItem.getValue()] ? trackProgress[modeItem.getValue()] : trackItem.getValue() + 1);
            trackProgress[modeItem.getValue()] = (byte) trackItem.getUnlocked() >= trackProgress[modeItem.getValue()] ? (byte) trackItem.getUnlocked() : trackProgress[modeItem.getValue()];
        }
        // Completing a mode's last track gives one bike per mode: mode 0 gives bike 1, mode 1
        // gives bike 2 and mode 2 gives bike 3. Each is given only if bikeLevel is still lower, so
        // a repeat run adds nothing.
        if (trackItem.getValue() == trackItem.getLastIndex()) {
            raceFinished = true;
            switch (modeItem.getValue()) {
                case 0:
                    if (bikeLevel < 1) {
                        newBike = 1;
                        bikeLevel = 1;
                        bikeChoiceItem.setUnlocked(bikeLevel);
                    }
                    break;

                case 1:
                    if (bikeLevel < 2) {
                        newBike = 2;
                        bikeLevel = 2;
                        bikeChoiceItem.setUnlocked(bikeLevel);
                    }
                    break;

                case 2:
                    if (bikeLevel < 3) {
                        newBike = 3;
                        bikeLevel = 3;
                        // Bike 3 has no name in the three-name list, so both the item and
                        // bikeNames switch to the four-name list before it is unlocked.
                        bikeChoiceItem.setValues(bikeNamesFull);
                        bikeNames = bikeNamesFull;
                        bikeChoiceItem.setUnlocked(bikeLevel);
                    }
                    break;
            }
            // The next mode opens, and a mode whose progress is -1 gets its first track.
            modeItem.setUnlocked(modeItem.getUnlocked() + 1);
            if (trackProgress[modeItem.getUnlocked()] == -1)
                trackProgress[modeItem.getUnlocked()] = 0;
        }
        // The count of record stores whose names begin with this mode's number is reported as the
        // number of tracks passed in the mode.
        int finished = countStores(modeItem.getValue());
        addText(finishMenu, finished + " из " + trackNames[modeItem.getValue()].length + " треков из уровня " + modeNames[modeItem.getValue()] + " пройдено.");
        System.gc();
        if (!raceFinished) {
            // When the mode is not finished, the next item is titled with the track after the
            // picked one.
            restartItem.setTitle("Заново:" + micro.tracks.getName(modeItem.getValue(), trackItem.getValue()));
            trackRunItem.setTitle("Следующий: " + micro.tracks.getName(pickedMode, pickedTrack + 1));
        } else {
            // After a finished mode, the selection moves to the first track of the next mode,
            // unless this was the last mode.
            if (modeItem.getValue() < modeItem.getLastIndex()) {
                modeItem.setValue(modeItem.getValue() + 1);
                trackItem.setValue(0);
                trackItem.setUnlocked(trackProgress[modeItem.getValue()]);
            }
            if (newBike != -1) {
                // bikeNames can be indexed by newBike here, because for bike 3 it was switched to
                // the four-name list above.
                addText(finishMenu, "Ты добился своей мечты! Он теперь твой:" + bikeNames[newBike]);
                if (newBike == 3)
                    finishMenu.add(new TextLine("Наслаждайтесь...", micro));
                showAlert("Получен новый байк", "Тебе сюрприз! Новый байк:" + bikeNames[newBike], null);
            } else {
                // The "all tracks of this mode passed" text is added only while some mode still
                // has locked tracks.
                boolean allOpen = true;
                for (int mode = 0; mode < 3; mode++)
                    if (trackProgress[mode] != micro.tracks.names[mode].length - 1)
                        allOpen = false;

                if (!allOpen)
                    addText(finishMenu, "Ты прошел все треки этого режима.");
            }
        }
        if (!raceFinished)
            finishMenu.add(trackRunItem);
        // The restart item always names the picked race, replacing the title set a few lines
        // above.
        restartItem.setTitle("Заново:" + micro.tracks.getName(pickedMode, pickedTrack));
        finishMenu.add(restartItem);
        finishMenu.add(gameItem);
        // Entering finishMenu also copies the name from nameMenu into playerName and into
        // nameItem's title.
        setCurrent(finishMenu, false);
    }

    public void repaintScreen() {
        micro.screen.repaint();
    }

    public int getScreenHeight() {
        return micro.screen.getHeight();
    }

    public int getScreenWidth() {
        return micro.screen.getWidth();
    }

    /**
     * Screen codes: 2 shows the result of a finished race, 1 the in-race menu, 0 the main menu
     * with the race stopped, and any other code just the main menu. After that it runs the menu
     * loop until it is told to leave.
     */
    public void runScreen(int screen) {
        skipPaint = false;
        switch (screen) {
            case 2:
                // The podium place comes from the results of the track just raced. Places 0 to 2
                // get a heading and a name entry, and finishRace waits for okItem; any other place
                // goes straight to finishRace. For example, place 1 gives the "second place"
                // heading with icon 6.
                startMillis = System.currentTimeMillis();
                finishMenu.clear();
                pickedMode = modeItem.getValue();
                pickedTrack = trackItem.getValue();
                results.open(modeItem.getValue(), trackItem.getValue());
                int place = results.placeOf(bikeChoiceItem.getValue(), raceTime);
                timeString = formatTime(raceTime);
                if (place >= 0 && place <= 2) {
                    TextLine heading = new TextLine("", micro);
                    // The indent leaves room for the icon, so the time line below lines up with
                    // the heading text.
                    heading.setIndent(GameScreen.iconWidths[5] + 1);
                    switch (place) {
                        case 0:
                            heading.setText("Первое место!");
                            heading.setIcon(true, 5);
                            break;

                        case 1:
                            heading.setText("Второе место!");
                            heading.setIcon(true, 6);
                            break;

                        case 2:
                            heading.setText("Третье место!");
                            heading.setIcon(true, 7);
                            break;
                    }
                    finishMenu.add(heading);
                    TextLine timeLine = new TextLine(timeString, micro);
                    timeLine.setIndent(GameScreen.iconWidths[5] + 1);
                    finishMenu.add(timeLine);
                    finishMenu.add(okItem);
                    finishMenu.add(nameItem);
                    setCurrent(finishMenu, false);
                    skipPaint = false;
                    System.gc();
                } else {
                    finishRace();
                }
                break;

            case 1:
                // The picked mode and track are taken now so that restart and return refer to the
                // race in progress.
                pickedMode = modeItem.getValue();
                pickedTrack = trackItem.getValue();
                restartItem.setTitle("Заново:" + micro.tracks.getName(pickedMode, pickedTrack));
                gameRequested = false;
                setCurrent(trackInfoMenu, false);
                break;

            case 0:
                setCurrent(mainMenu, false);
                micro.race.stop();
                // The race is stopped and a start is requested at once.
                gameRequested = true;
                break;

            default:
                setCurrent(mainMenu, false);
                break;
        }
        // The loop's start, and the end of its last frame.
        long menuStart = System.currentTimeMillis();
        long lastFrame = 0L;
        int frameMillis = 50;
        // The race is stepped once before the loop, and control is handed from the game to the
        // menus.
        micro.screen.raceShown = false;
        micro.race.step();
        micro.gameToMenu();
        // Menu loop. It runs until Micro.inMenus or Micro.running turns false or currentMenu
        // becomes null, which closeStore does. While Micro.paused is set it only sleeps in 100 ms
        // steps.
        do {
            if (!Micro.inMenus || !Micro.running || currentMenu == null)
                break;
            while (Micro.paused)
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException exception) {
                }
            // While the menu is shown, a moving race keeps stepping. It is braked in every state
            // except Race.RIDING and 4, and a NullPointerException from setBrake is ignored.
            if (micro.race.isMoving()) {
                int state = micro.race.getState();
                if (state != Race.RIDING && state != 4) {
                    try {
                        micro.race.setBrake(true);
                    } catch (NullPointerException exception) {
                    }
                }
                micro.race.step();
                repaintScreen();
                // Frames are paced to 50 ms. If 30 ms have passed since lastFrame, it waits the
                // remaining 20 ms. The wait is never shorter than 1 ms, because wait(0) would block
                // until notified.
                long now = System.currentTimeMillis();
                if (now - lastFrame < frameMillis) {
                    try {
                        synchronized (lock) {
                            lock.wait(frameMillis - (now - lastFrame) < 1L ? 1L : frameMillis - (now - lastFrame));
                        }
                    } catch (InterruptedException exception) {
                    }
                    lastFrame = System.currentTimeMillis();
                } else {
                    lastFrame = now;
                }
                continue;
            }
            // When the race is still, the loop only repaints the menu at about one frame every 50
            // ms.
            frameMillis = 50;
            long now = System.currentTimeMillis();
            if (now - lastFrame < frameMillis) {
                try {
                    // Waiting on a fresh object that no other code can reach means no notify cuts
                    // the wait short.
                    Object sleeper = new Object();
                    synchronized (sleeper) {
                        sleeper.wait(frameMillis - (now - lastFrame) < 1L ? 1L : frameMillis - (now - lastFrame));
                    }
                } catch (InterruptedException exception) {
                }
                lastFrame = System.currentTimeMillis();
            } else {
                lastFrame = now;
            }
            // The check is repeated because a menu action during this frame may have left the
            // menus.
            if (Micro.inMenus)
                repaintScreen();
        } while (true);
        // The time spent in the menus is added to micro.raceStart.
        micro.raceStart += System.currentTimeMillis() - menuStart;
        micro.screen.raceShown = true;
        // A null menu here means closeStore ran, so Micro.running is cleared as well.
        if (currentMenu == null)
            Micro.running = false;
    }

    /**
     * Synchronized like closeStore, so currentMenu cannot become null while a menu is being drawn.
     */
    protected synchronized void paintScreen(Graphics g) {
        if (currentMenu != null && !skipPaint) {
            micro.screen.resetGraphics(g);
            paintBackground(g);
            currentMenu.paint(g);
        }
    }

    private void paintBackground(Graphics g) {
        // Tiles the image from the top-left corner.
        for (int y = 0; y < getScreenHeight(); y += background.getHeight()) {
            for (int x = 0; x < getScreenWidth(); x += background.getWidth())
                g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);

        }

    }

    protected void handleKey(int key) {
        // FIRE is filtered out here, so key presses pass on every other action.
        if (micro.screen.getGameAction(key) != Canvas.FIRE)
            dispatchKey(key);
    }

    /**
     * Up and down move the selection. Left, right and fire call perform with 3, 2 and 1.
     */
    protected void dispatchKey(int key) {
        if (currentMenu != null) {
            switch (micro.screen.getGameAction(key)) {
                case Canvas.UP:
                    currentMenu.moveUp();
                    break;

                case Canvas.LEFT:
                    currentMenu.perform(3);
                    // Every menu except the records menu stops here after perform(3).
                    if (currentMenu != recordsMenu)
                        break;
                    // On the records menu, left and right also step through bikes, clamped to
                    // 0..bikeChoiceItem.getUnlocked.
                    listIndex--;
                    if (listIndex < 0)
                        listIndex = 0;
                    loadRecords(listIndex);
                    break;

                case Canvas.RIGHT:
                    currentMenu.perform(2);
                    if (currentMenu == recordsMenu) {
                        listIndex++;
                        if (listIndex > bikeChoiceItem.getUnlocked())
                            listIndex = bikeChoiceItem.getUnlocked();
                        loadRecords(listIndex);
                    }
                    break;

                case Canvas.DOWN:
                    currentMenu.moveDown();
                    break;

                case Canvas.FIRE:
                    currentMenu.perform(1);
                    break;
            }

        }
    }

    /**
     * OK acts like fire on the current menu. Back from the in-race menu returns to the game;
     * anywhere else it goes to the parent menu and keeps that menu's selection.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            if (currentMenu != null)
                currentMenu.perform(1);
        } else
        if (command == backCommand && currentMenu != null)
            if (currentMenu == trackInfoMenu)
                micro.menuToGame();
            else
                setCurrent(currentMenu.getParent(), true);
    }

    public MenuScreen getCurrent() {
        return currentMenu;
    }

    /**
     * When back is true, resetSelection is not called on the new menu. The back paths pass true.
     */
    public void setCurrent(MenuScreen menu, boolean back) {
        // backCommand is removed first and added again only for menus other than main and finish,
        // so it never appears twice.
        micro.screen.removeCommand(backCommand);
        if (menu != mainMenu && menu != finishMenu && menu != null)
            micro.screen.addCommand(backCommand);
        if (menu == recordsMenu) {
            // The records menu opens on the bike currently chosen.
            listIndex = bikeChoiceItem.getValue();
            loadRecords(listIndex);
        } else
        if (menu == finishMenu) {
            // Reading the name here means every visit to finishMenu shows the name last entered.
            playerName = nameMenu.getName();
            nameItem.setTitle("Введите имя:" + new String(playerName));
        } else
        if (menu == gameMenu) {
            // Entering gameMenu loads the track list for the current mode. A choice made on the
            // track list screen is stored first, then that mode's unlock level and remembered
            // track are applied; setValues must come before setValue.
            trackItem.setValues(micro.tracks.names[modeItem.getValue()]);
            if (currentMenu == trackMenu)
                trackChoices[modeItem.getValue()] = trackItem.getValue();
            trackItem.setUnlocked(trackProgress[modeItem.getValue()]);
            trackItem.setValue(trackChoices[modeItem.getValue()]);
        }
        // Showing the main or game menu always stops the race.
        if (menu == mainMenu || menu == gameMenu)
            micro.race.stop();
        currentMenu = menu;
        // Menus entered forward start from a reset selection.
        if (currentMenu != null && !back)
            currentMenu.resetSelection();
        skipPaint = false;
    }

    /**
     * bike indexes bikeChoiceItem.getValues(). The first three times get the same setIcon styles 5,
     * 6 and 7 as the podium headings.
     */
    public void loadRecords(int bike) {
        // Rebuilds the records menu: the track name, the bike name, then up to the filled places
        // for that bike, with "no records" when the first place is empty. results is opened for
        // the selected mode and track and closed before returning.
        recordsMenu.clear();
        results.open(modeItem.getValue(), trackItem.getValue());
        recordsMenu.add(new TextLine(micro.tracks.getName(modeItem.getValue(), trackItem.getValue()), micro));
        recordsMenu.add(new TextLine("Байк: " + bikeChoiceItem.getValues()[bike], micro));
        String rows[] = results.rows(bike);
        for (int place = 0; place < rows.length; place++)
            if (rows[place] != null) {
                TextLine line = new TextLine((place + 1) + rows[place], micro);
                line.setIndent(GameScreen.iconWidths[5] + 1);
                if (place == 0) {
                    line.setIcon(true, 5);
                } else
                if (place == 1) {
                    line.setIcon(true, 6);
                } else
                if (place == 2)
                    line.setIcon(true, 7);
                recordsMenu.add(line);
            }

        results.close();
        if (rows[0] == null)
            recordsMenu.add(new TextLine("Рекордов нет", micro));
        recordsMenu.add(backItem);
        System.gc();
    }

    /**
     * Saves and closes the store when it is open, then clears currentMenu; runScreen's loop sees
     * the null, exits and clears Micro.running.
     */
    public synchronized void closeStore() {
        if (storeOpen) {
            saveState();
            try {
                recordStore.closeRecordStore();
                storeOpen = false;
            } catch (RecordStoreException exception) {
            }
        }
        currentMenu = null;
    }

    /**
     * Record layout, one byte per slot: 0 volume, 1 shadow, 2 biker, 3 bike, 4 camera, 5
     * bikeChoiceItem.getUnlocked, 6 modeItem.getUnlocked, 7-9 trackProgress per mode, 10 mode, 11
     * track, 12 bike chosen, 13 joystick, 14 control, 16-18 player name. Slot 15 is only ever read.
     */
    public void saveState() {
        // The name goes into slots 16 to 18. Like every slot write below, it is skipped when the
        // store is not open.
        writeCharData(16, playerName);
        if (hasPointer)
            writeSavedByte(13, (byte) joystickItem.getValue());
        writeSavedByte(0, (byte) volumeItem.getValue());
        writeSavedByte(1, (byte) shadowItem.getValue());
        writeSavedByte(2, (byte) bikerItem.getValue());
        writeSavedByte(3, (byte) bikeItem.getValue());
        writeSavedByte(14, (byte) controlItem.getValue());
        writeSavedByte(4, (byte) cameraItem.getValue());
        writeSavedByte(5, (byte) bikeChoiceItem.getUnlocked());
        writeSavedByte(6, (byte) modeItem.getUnlocked());
        writeSavedByte(10, (byte) modeItem.getValue());
        writeSavedByte(11, (byte) trackItem.getValue());
        writeSavedByte(12, (byte) bikeChoiceItem.getValue());
        for (int mode = 0; mode < 3; mode++)
            writeSavedByte(7 + mode, trackProgress[mode]);

        // With no store open nothing is saved. The first save adds the record and keeps its id,
        // so later saves overwrite that same record instead of adding more. Store errors are
        // swallowed and the record stays as it was.
        if (!storeOpen)
            return;
        if (recordId == -1) {
            try {
                recordId = recordStore.addRecord(recordData, 0, 19);
            } catch (RecordStoreNotOpenException exception) {
            } catch (RecordStoreException exception) {
            }
        } else {
            try {
                recordStore.setRecord(recordId, recordData, 0, 19);
            } catch (RecordStoreNotOpenException exception) {
            } catch (RecordStoreException exception) {
            }
        }
    }

    /**
     * Puts the alert that showAlert built on the display; does nothing if none exists.
     */
    public void run() {
        if (alert != null)
            Display.getDisplay(micro).setCurrent(alert);
    }

    /**
     * Builds an information alert that closes after 4000 ms and shows it from a new thread through
     * run. Each call replaces the previous alert.
     */
    public void showAlert(String title, String text, Image image) {
        alert = new Alert(title, text, image, AlertType.INFO);
        alert.setTimeout(4000);
        new Thread(this).start();
    }

    /**
     * Called by menu items and links when they act; the item is identified by comparing references
     * with the fields.
     */
    public void onAction(MenuLine line) {
        if (line == departItem) {
            // A race is refused if the mode, track or bike chosen is above its item's getUnlocked.
            if (modeItem.getValue() > modeItem.getUnlocked() || trackItem.getValue() > trackItem.getUnlocked() || bikeChoiceItem.getValue() > bikeChoiceItem.getUnlocked()) {
                showAlert("Ты еще не готов", "Тебя не допустят к этой трассе и к необходимому байку", null);
            } else {
                // A race start clears the race, loads the chosen track, starts with the chosen
                // bike and returns to the game with a start requested.
                micro.race.clear();
                micro.tracks.load(modeItem.getValue(), trackItem.getValue());
                micro.race.start(bikeChoiceItem.getValue());
                gameRequested = true;
                micro.menuToGame();
            }
        } else
        if (line == joystickItem)
            micro.screen.setJoystick(joystickItem.getValue() == 0);
        else
        if (line == volumeItem) {
            micro.race.setVolumeTrack(volumeItem.getValue() == 0);
            Tracks.volumeTrack = volumeItem.getValue() == 0;
        } else
        if (line == shadowItem) {
            Tracks.shadows = shadowItem.getValue() == 0;
        } else
        if (line == bikerItem) {
            // When fired, the biker, bike and control items step to their next value; control then
            // applies the resulting scheme.
            if (bikerItem.wasFired())
                bikerItem.setValue(bikerItem.getValue() + 1);
        } else
        if (line == bikeItem) {
            if (bikeItem.wasFired())
                bikeItem.setValue(bikeItem.getValue() + 1);
        } else
        if (line == controlItem) {
            if (controlItem.wasFired())
                controlItem.setValue(controlItem.getValue() + 1);
            micro.screen.setControlScheme(controlItem.getValue());
        } else
        if (line == cameraItem)
            micro.race.setCameraAhead(cameraItem.getValue() == 0);
        else
        if (line == yesItem) {
            // resetRecordsMenu deletes only the times. resetAllMenu also resets progress and
            // settings, which ends the program by clearing Micro.running.
            if (currentMenu == resetRecordsMenu) {
                results.deleteAll();
                showAlert("Сброшено", "Все рекорды сброшены", null);
            } else
            if (currentMenu == resetAllMenu) {
                resetProgress();
                showAlert("Общий сброс", "Общий сброс. Приложение будет закрыто.", null);
            }
            setCurrent(currentMenu.getParent(), false);
        } else
        if (line == noItem)
            setCurrent(currentMenu.getParent(), false);
        else
        if (line == backItem)
            setCurrent(currentMenu.getParent(), true);
        else
        if (line == gameItem) {
            // The picked mode and its unlock level are restored before returning, so the game menu
            // shows the mode that was raced.
            modeItem.setValue(pickedMode);
            trackItem.setUnlocked(trackProgress[pickedMode]);
            trackItem.setValue(pickedTrack);
            setCurrent(currentMenu.getParent(), false);
        } else
        if (line == toMainItem)
            setCurrent(mainMenu, false);
        else
        if (line == exitItem)
            setCurrent(currentMenu.getParent(), false);
        else
        if (line == restartItem) {
            // The restart runs only if the chosen bike is unlocked. It puts back the picked mode
            // and track and restarts with the same bike, without reloading the track.
            if (bikeChoiceItem.getValue() <= bikeChoiceItem.getUnlocked()) {
                modeItem.setValue(pickedMode);
                trackItem.setUnlocked(trackProgress[pickedMode]);
                trackItem.setValue(pickedTrack);
                micro.race.start(bikeChoiceItem.getValue());
                gameRequested = true;
                micro.menuToGame();
            }
        } else
        if (line == trackRunItem) {
            // perform(2) steps the track selection the same way a right key does; a finished mode
            // keeps the current track.
            if (!raceFinished)
                trackItem.perform(2);
            micro.tracks.load(modeItem.getValue(), trackItem.getValue());
            micro.race.start(bikeChoiceItem.getValue());
            // Progress is saved before the next race starts.
            saveState();
            gameRequested = true;
            micro.menuToGame();
        } else
        if (line == continueItem) {
            repaintScreen();
            micro.menuToGame();
        } else
        if (line == nameItem) {
            nameMenu.resetSelection();
            setCurrent(nameMenu, false);
        } else
        if (line == okItem) {
            finishRace();
        } else
        if (line == trackItem) {
            // Firing opens the track list screen with the current unlock level, selected on the
            // current track. Any change also records the track as this mode's choice.
            if (trackItem.wasFired()) {
                trackItem.setUnlocked(trackProgress[modeItem.getValue()]);
                trackItem.rebuildList();
                trackMenu = trackItem.getList();
                setCurrent(trackMenu, false);
                trackMenu.select(trackItem.getValue());
            }
            trackChoices[modeItem.getValue()] = trackItem.getValue();
        } else
        if (line == modeItem) {
            // After any change of mode, the track item switches to that mode's names, its unlock
            // level and its remembered track.
            if (modeItem.wasFired()) {
                modeMenu = modeItem.getList();
                setCurrent(modeMenu, false);
                modeMenu.select(modeItem.getValue());
            }
            trackItem.setValues(micro.tracks.names[modeItem.getValue()]);
            trackItem.setUnlocked(trackProgress[modeItem.getValue()]);
            trackItem.setValue(trackChoices[modeItem.getValue()]);
            trackItem.rebuildList();
        } else
        if (line == bikeChoiceItem && bikeChoiceItem.wasFired()) {
            bikeChoiceMenu = bikeChoiceItem.getList();
            // The bike list's parent becomes the menu that opened it, so back returns there.
            bikeChoiceItem.setListParent(currentMenu);
            setCurrent(bikeChoiceMenu, false);
            bikeChoiceMenu.select(bikeChoiceItem.getValue());
        }
    }

    /**
     * Bit 1 means the bike item is set to "yes" and bit 2 means the biker item is. For example,
     * both set to "yes" gives 3.
     */
    public int getControlFlags() {
        int flags = 0;
        if (bikerItem.getValue() == 0)
            flags |= 2;
        if (bikeItem.getValue() == 0)
            flags |= 1;
        return flags;
    }

    /**
     * Both items are set to "no" first, and each set bit then switches one back to "yes". For
     * example, flags 2 gives bike "no" and biker "yes".
     */
    public void setControlFlags(int flags) {
        bikeItem.setValue(1);
        bikerItem.setValue(1);
        if ((flags & 1) > 0)
            bikeItem.setValue(0);
        if ((flags & 2) > 0)
            bikerItem.setValue(0);
    }

    public int getSavedMode() {
        return modeItem.getValue();
    }

    public int getSavedTrack() {
        return trackItem.getValue();
    }

    public int getSavedBike() {
        return bikeChoiceItem.getValue();
    }

    public void setRaceTime(long time) {
        raceTime = time;
    }

    /**
     * Only slot 16, the three name bytes, is supported; any other slot returns null. If the slots
     * were never written, only the first byte is replaced by the fallback.
     */
    private byte[] readSaved(int slot, byte fallback) {
        switch (slot) {
            case 16:
                byte name[] = new byte[3];
                for (int j = 0; j < 3; j++)
                    name[j] = recordData[16 + j];

                if (name[0] == -127)
                    name[0] = fallback;
                return name;

            default:
                return null;
        }
    }

    /**
     * Because -127 marks an unwritten slot, a stored -127 can never be read back as a real value.
     */
    private byte readSavedByte(int slot, byte fallback) {
        if (recordData[slot] == -127)
            return fallback;
        else
            return recordData[slot];
    }

    private void writeCharData(int slot, byte name[]) {
        if (storeOpen)
            switch (slot) {
                case 16:
                    for (int j = 0; j < 3; j++)
                        recordData[16 + j] = name[j];

                    break;
            }
    }

    // Formats a time given in hundredths of a second as " mm:ss.hh"
    private String formatTime(long time) {
        seconds = (int) (time / 100L);
        hundredths = (int) (time % 100L);
        String minutesText;
        if (seconds / 60 < 10)
            minutesText = " 0" + seconds / 60;
        else
            minutesText = " " + seconds / 60;
        String upToSeconds;
        if (seconds % 60 < 10)
            upToSeconds = minutesText + ":0" + seconds % 60;
        else
            upToSeconds = minutesText + ":" + seconds % 60;
        String text;
        if (hundredths < 10)
            text = upToSeconds + ".0" + hundredths;
        else
            text = upToSeconds + "." + hundredths;
        return text;
    }

    private void writeSavedByte(int slot, byte value) {
        if (storeOpen)
            recordData[slot] = value;
    }

    /**
     * Returns every setting and unlock to the new-player defaults, including the default name. It
     * saves them, deletes all times, then stops the program.
     */
    private void resetProgress() {
        volumeItem.setValue(0);
        shadowItem.setValue(0);
        bikerItem.setValue(0);
        bikeItem.setValue(0);
        cameraItem.setValue(0);
        bikeChoiceItem.setValue(0);
        bikeChoiceItem.setUnlocked(0);
        modeItem.setValue(0);
        modeItem.setUnlocked(1);
        trackItem.setValue(0);
        if (hasPointer)
            joystickItem.setValue(0);
        playerName[0] = 65;
        playerName[1] = 65;
        playerName[2] = 65;
        controlItem.setValue(0);
        trackProgress[0] = 0;
        trackProgress[1] = 0;
        trackProgress[2] = -1;
        bikeLevel = 0;
        saveState();
        results.deleteAll();
        // Ends the program as Exit does: Micro's thread closes the store and the MIDlet.
        Micro.running = false;
    }

    public void hideCommands() {
        micro.screen.removeCommand(okCommand);
        micro.screen.removeCommand(backCommand);
    }

    /**
     * Applies the same back rule as setCurrent, and always adds OK.
     */
    public void showCommands() {
        if (currentMenu != mainMenu && currentMenu != finishMenu && currentMenu != null)
            micro.screen.addCommand(backCommand);
        micro.screen.addCommand(okCommand);
    }

    /**
     * Lists every record store of the suite and counts those whose name starts with the mode's
     * number. It returns 0 when results is null or no store list exists.
     */
    private int countStores(int mode) {
        String[] stores = RecordStore.listRecordStores();
        if (results == null || stores == null)
            return 0;
        int count = 0;
        for (int k = 0; k < stores.length; k++)
            if (stores[k].startsWith("" + mode))
                count++;

        return count;
    }
}
