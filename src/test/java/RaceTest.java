/*
 * Tests the tracks and the race in two ways: directly, by building Tracks and Race, stepping them
 * and painting into an offscreen image, and through the running MIDlet, by keys, pointer presses
 * and waits on raceShown, race state and position. Drawing is compared by counting non-white
 * pixels before and after one setting changes. Timing checks use wall-clock time against
 * Micro.raceStart, with tolerances for the menu round trip.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The tracks and the race, ridden by keys in the emulator.
 */
public class RaceTest extends Phone {

    /**
     * Paints one frame into a blank 176×176 image and counts the pixels that are not pure white;
     * only the differences between counts matter.
     */
    private static int darkPixels(Race race, int flags) {
        Image image = Image.createImage(176, 176);
        race.paint(image.getGraphics(), flags, 0);
        int[] pixels = new int[176 * 176];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        int dark = 0;
        for (int pixel : pixels)
            if ((pixel & 0xFFFFFF) != 0xFFFFFF)
                dark++;
        return dark;
    }

    @Test
    public void rideFinishesWithTheTimeRidden() throws Exception {
        start(false);
        // FIRE opens Игра and FIRE on Поехали starts the default track.
        key(FIRE, FIRE);
        waitFor(() -> micro.screen.raceShown);
        assertEquals("Меню", commands().get(0).getLabel());
        // Flag value 3 must draw a clearly visible frame, more than 300 non-white pixels.
        assertTrue(darkPixels(micro.race, 3) > 300);
        long started = System.currentTimeMillis();
        ride();
        // The wall-clock ride time is measured in hundredths, the unit the finish screen shows.
        long ridden = (System.currentTimeMillis() - started) / 10;
        assertEquals("Первое место!", lines().get(0));
        key(FIRE);
        String time = lines().get(0);
        assertTrue(time, time.startsWith("Время: 00:"));
        // The time reads "Время: 00:SS.hh"; for "Время: 00:12.34", seconds 12 and hundredths 34
        // give 12*100+34 = 1234.
        long hundredths = Long.parseLong(time.substring(10, 12)) * 100 + Long.parseLong(time.substring(13));
        // Half a second of slack covers the waits between the keys and the finish screen.
        assertEquals(ridden, hundredths, 50);
    }

    @Test
    public void everyTrackCanBeFinishedAndLaterModesHaveJumps() {
        Tracks tracks = new Tracks();
        Race race = new Race(tracks);
        for (int mode = 0; mode < 3; mode++)
            for (int track = 0; track < tracks.names[mode].length; track++) {
                tracks.load(mode, track);
                // start gets 1 in mode 2 and 0 in the other modes, and control 0 stays held for
                // the whole ride.
                race.start(mode == 2 ? 1 : 0);
                race.hold(0, true);
                int flight = 0;
                int longest = 0;
                // A track must finish within 1000 steps; the loop stops as soon as the state
                // leaves RIDING.
                for (int step = 0; step < 1000 && race.getState() == Race.RIDING; step++) {
                    race.step();
                    // flight counts consecutive airborne steps and longest keeps the longest run,
                    // so a later mode must have a jump of at least 10 steps while Тренировка must
                    // have none.
                    flight = race.flying ? flight + 1 : 0;
                    longest = Math.max(longest, flight);
                }
                String name = tracks.getName(mode, track);
                assertEquals(name, Race.FINISHED, race.getState());
                assertEquals(name, mode > 0, longest >= 10);
            }
        assertTrue(tracks.names[0].length >= 2);
        assertEquals("Demon235", tracks.names[2][tracks.names[2].length - 1]);
    }

    @Test
    public void crashStartsTheTrackAgainAfterAMoment() throws Exception {
        start(false);
        // DOWN, RIGHT switches the mode to Соревнование and UP, FIRE starts the race from Поехали.
        key(FIRE, DOWN, RIGHT, UP, FIRE);
        waitFor(() -> micro.screen.raceShown);
        hold(UP, true);
        // Holding LEFT together with UP makes the bike crash.
        hold(LEFT, true);
        waitFor(() -> micro.race.getState() == Race.CRASHED);
        long crashed = System.currentTimeMillis();
        double x = micro.race.x;
        Thread.sleep(300);
        // After the crash the position stays frozen for 300 ms.
        assertEquals(x, micro.race.x, 0.001);
        // The restart is recognised by a fresh raceStart; it must come at least 900 ms after the
        // crash and put the bike back at 0.
        waitFor(() -> micro.race.getState() == Race.RIDING && System.currentTimeMillis() - micro.raceStart < 500);
        assertTrue(System.currentTimeMillis() - crashed >= 900);
        assertEquals(0, micro.race.x, 0.001);
    }

    @Test
    public void pauseGoesOnWithoutCountingAndRestartsOrLeaves() throws Exception {
        start(false);
        key(FIRE, FIRE);
        waitFor(() -> micro.screen.raceShown);
        hold(UP, true);
        Thread.sleep(1000);
        pause();
        assertEquals(asList("Продолжить", "Заново:Старт", "Настройки", "Справка", "Игра"), lines());
        double x = micro.race.x;
        // The elapsed time is taken at the pause; after a one-second pause the clock must differ
        // by under 300 ms, so paused time is not counted.
        long elapsed = System.currentTimeMillis() - micro.raceStart;
        Thread.sleep(1000);
        key(FIRE);
        waitFor(() -> micro.screen.raceShown);
        assertTrue(System.currentTimeMillis() - micro.raceStart - elapsed < 300);
        assertTrue(micro.race.x >= x);
        pause();
        // Вернуться resumes the race just as Продолжить does.
        command("Вернуться");
        waitFor(() -> micro.screen.raceShown);
        pause();
        choose("Заново");
        waitFor(() -> micro.screen.raceShown);
        assertTrue(micro.race.x < 1);
        pause();
        choose("Игра");
        assertEquals("Игра", menu().title);
    }

    @Test
    public void finishMenuStartsTheNextTrackOrTheSameAgain() throws Exception {
        start(false);
        key(FIRE, FIRE);
        ride();
        key(FIRE);
        // The finish menu offers the next track by name, a restart of the current one, and Игра.
        assertTrue(lines().containsAll(asList("Следующий: Холмы", "Заново:Старт", "Игра")));
        choose("Следующий");
        waitFor(() -> micro.screen.raceShown);
        pause();
        // After Следующий the pause menu's restart line names the new track.
        assertEquals("Заново:Холмы", lines().get(1));
        key(FIRE);
        ride();
        key(FIRE);
        choose("Заново");
        waitFor(() -> micro.screen.raceShown);
        assertTrue(micro.race.x < 1);
        pause();
        assertEquals("Заново:Холмы", lines().get(1));
    }

    @Test
    public void settingsShowInTheRace() throws Exception {
        start(false);
        // Settings are static fields on Tracks, so each can be turned on alone and must add
        // pixels; flag values 1 and 2 must add pixels as well.
        Tracks tracks = new Tracks();
        Race race = new Race(tracks);
        tracks.load(1, 0);
        race.start(0);
        Tracks.volumeTrack = false;
        Tracks.shadows = false;
        int plain = darkPixels(race, 0);
        Tracks.volumeTrack = true;
        assertTrue(darkPixels(race, 0) > plain);
        Tracks.volumeTrack = false;
        Tracks.shadows = true;
        assertTrue(darkPixels(race, 0) > plain);
        Tracks.shadows = false;
        assertTrue(darkPixels(race, 1) > plain);
        assertTrue(darkPixels(race, 2) > plain);
        race.hold(0, true);
        for (int step = 0; step < 20; step++)
            race.step();
        int centred = darkPixels(race, 0);
        // After 20 steps of riding, moving the camera ahead must change the frame.
        race.setCameraAhead(true);
        assertFalse(darkPixels(race, 0) == centred);

        choose("Настройки");
        // Firing Управление once moves to Режим 2; Вернуться leaves the selection on Настройки, so
        // UP, FIRE, FIRE starts a race.
        choose("Управление");
        assertEquals("Управление: Режим 2", selected());
        command("Вернуться");
        key(UP, FIRE, FIRE);
        waitFor(() -> micro.screen.raceShown);
        hold(UP, true);
        Thread.sleep(300);
        hold(UP, false);
        // In this scheme UP no longer moves the bike, while RIGHT does.
        assertEquals(0, micro.race.x, 0.001);
        hold(RIGHT, true);
        waitFor(() -> micro.race.x > 20);
        hold(RIGHT, false);
        pause();
        choose("Настройки");
        // One more fire on Управление moves to the next scheme, in which FIRE drives.
        choose("Управление");
        command("Вернуться");
        key(UP, FIRE, FIRE);
        waitFor(() -> micro.screen.raceShown);
        hold(FIRE, true);
        waitFor(() -> micro.race.x > 20);
        hold(FIRE, false);
        pause();
        choose("Заново");
        waitFor(() -> micro.screen.raceShown);
        // After the restart, a pointer press at the top centre of the screen drives the bike.
        display().pointerPressed(88, 5);
        waitFor(() -> micro.race.x > 20);
        display().pointerReleased(88, 5);
    }
}
