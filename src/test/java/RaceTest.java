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
        key(FIRE, FIRE);
        waitFor(() -> micro.m_di.m_SZ);
        assertEquals("Меню", commands().get(0).getLabel());
        assertTrue(darkPixels(micro.m_elseb, 3) > 300);
        long started = System.currentTimeMillis();
        ride();
        long ridden = (System.currentTimeMillis() - started) / 10;
        assertEquals("Первое место!", lines().get(0));
        key(FIRE);
        String time = lines().get(0);
        assertTrue(time, time.startsWith("Время: 00:"));
        long hundredths = Long.parseLong(time.substring(10, 12)) * 100 + Long.parseLong(time.substring(13));
        assertEquals(ridden, hundredths, 50);
    }

    @Test
    public void everyTrackCanBeFinishedAndLaterModesHaveJumps() {
        Tracks tracks = new Tracks();
        Race race = new Race(tracks);
        for (int mode = 0; mode < 3; mode++)
            for (int track = 0; track < tracks.m_newaaString[mode].length; track++) {
                tracks._doIII(mode, track);
                race._intIV(mode == 2 ? 1 : 0);
                race.hold(0, true);
                int flight = 0;
                int longest = 0;
                for (int step = 0; step < 1000 && race._dovI() == Race.RIDING; step++) {
                    race._charvV();
                    flight = race.flying ? flight + 1 : 0;
                    longest = Math.max(longest, flight);
                }
                String name = tracks._aIIString(mode, track);
                assertEquals(name, Race.FINISHED, race._dovI());
                assertEquals(name, mode > 0, longest >= 10);
            }
        assertTrue(tracks.m_newaaString[0].length >= 2);
        assertEquals("Demon235", tracks.m_newaaString[2][tracks.m_newaaString[2].length - 1]);
    }

    @Test
    public void crashStartsTheTrackAgainAfterAMoment() throws Exception {
        start(false);
        key(FIRE, DOWN, RIGHT, UP, FIRE);
        waitFor(() -> micro.m_di.m_SZ);
        hold(UP, true);
        hold(LEFT, true);
        waitFor(() -> micro.m_elseb._dovI() == Race.CRASHED);
        long crashed = System.currentTimeMillis();
        double x = micro.m_elseb.x;
        Thread.sleep(300);
        assertEquals(x, micro.m_elseb.x, 0.001);
        waitFor(() -> micro.m_elseb._dovI() == Race.RIDING && System.currentTimeMillis() - micro.m_forJ < 500);
        assertTrue(System.currentTimeMillis() - crashed >= 900);
        assertEquals(0, micro.m_elseb.x, 0.001);
    }

    @Test
    public void pauseGoesOnWithoutCountingAndRestartsOrLeaves() throws Exception {
        start(false);
        key(FIRE, FIRE);
        waitFor(() -> micro.m_di.m_SZ);
        hold(UP, true);
        Thread.sleep(1000);
        pause();
        assertEquals(asList("Продолжить", "Заново:Старт", "Настройки", "Справка", "Игра"), lines());
        double x = micro.m_elseb.x;
        long elapsed = System.currentTimeMillis() - micro.m_forJ;
        Thread.sleep(1000);
        key(FIRE);
        waitFor(() -> micro.m_di.m_SZ);
        assertTrue(System.currentTimeMillis() - micro.m_forJ - elapsed < 300);
        assertTrue(micro.m_elseb.x >= x);
        pause();
        command("Вернуться");
        waitFor(() -> micro.m_di.m_SZ);
        pause();
        choose("Заново");
        waitFor(() -> micro.m_di.m_SZ);
        assertTrue(micro.m_elseb.x < 1);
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
        assertTrue(lines().containsAll(asList("Следующий: Холмы", "Заново:Старт", "Игра")));
        choose("Следующий");
        waitFor(() -> micro.m_di.m_SZ);
        pause();
        assertEquals("Заново:Холмы", lines().get(1));
        key(FIRE);
        ride();
        key(FIRE);
        choose("Заново");
        waitFor(() -> micro.m_di.m_SZ);
        assertTrue(micro.m_elseb.x < 1);
        pause();
        assertEquals("Заново:Холмы", lines().get(1));
    }

    @Test
    public void settingsShowInTheRace() throws Exception {
        start(false);
        Tracks tracks = new Tracks();
        Race race = new Race(tracks);
        tracks._doIII(1, 0);
        race._intIV(0);
        Tracks.m_voidZ = false;
        Tracks.m_caseZ = false;
        int plain = darkPixels(race, 0);
        Tracks.m_voidZ = true;
        assertTrue(darkPixels(race, 0) > plain);
        Tracks.m_voidZ = false;
        Tracks.m_caseZ = true;
        assertTrue(darkPixels(race, 0) > plain);
        Tracks.m_caseZ = false;
        assertTrue(darkPixels(race, 1) > plain);
        assertTrue(darkPixels(race, 2) > plain);
        race.hold(0, true);
        for (int step = 0; step < 20; step++)
            race._charvV();
        int centred = darkPixels(race, 0);
        race._ifZV(true);
        assertFalse(darkPixels(race, 0) == centred);

        choose("Настройки");
        choose("Управление");
        assertEquals("Управление: Режим 2", selected());
        command("Вернуться");
        key(UP, FIRE, FIRE);
        waitFor(() -> micro.m_di.m_SZ);
        hold(UP, true);
        Thread.sleep(300);
        hold(UP, false);
        assertEquals(0, micro.m_elseb.x, 0.001);
        hold(RIGHT, true);
        waitFor(() -> micro.m_elseb.x > 20);
        hold(RIGHT, false);
        pause();
        choose("Настройки");
        choose("Управление");
        command("Вернуться");
        key(UP, FIRE, FIRE);
        waitFor(() -> micro.m_di.m_SZ);
        hold(FIRE, true);
        waitFor(() -> micro.m_elseb.x > 20);
        hold(FIRE, false);
        pause();
        choose("Заново");
        waitFor(() -> micro.m_di.m_SZ);
        display().pointerPressed(88, 5);
        waitFor(() -> micro.m_elseb.x > 20);
        display().pointerReleased(88, 5);
    }
}
