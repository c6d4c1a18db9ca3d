import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: starts Micro in the emulator and drives it as a user does, by keys and commands.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static Micro micro;

    /**
     * Starts the MIDlet, ending the one that runs; the record stores are kept or emptied.
     */
    static Micro start(boolean keepStores) throws Exception {
        if (micro == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Micro"});
        } else {
            Micro.running = false;
            Thread.sleep(500);
            if (!keepStores)
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        micro = (Micro) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> micro.gameMenu.getCurrent() != null && commands().size() > 0);
        return micro;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(micro).getDisplayAccess();
    }

    /**
     * Waits until the events sent so far are handled, or for a second where the MIDlet has ended.
     */
    static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(micro).callSerially(done::countDown);
        done.await(1, TimeUnit.SECONDS);
    }

    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
        sync();
    }

    static void hold(int code, boolean down) throws InterruptedException {
        if (down)
            display().keyPressed(code);
        else
            display().keyReleased(code);
        sync();
    }

    static List<Command> commands() {
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return new ArrayList<Command>((Vector<Command>) getCommands.invoke(micro.screen));
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    static void command(String label) throws InterruptedException {
        for (Command command : commands())
            if (command.getLabel().equals(label)) {
                display().commandAction(command, micro.screen);
                sync();
                return;
            }
        throw new AssertionError("no command " + label + " in " + commands());
    }

    static MenuScreen menu() {
        return micro.gameMenu.getCurrent();
    }

    static List<String> lines() {
        List<String> texts = new ArrayList<String>();
        for (Object line : menu().lines)
            texts.add(line.toString());
        return texts;
    }

    static String selected() {
        return menu().lines.elementAt(menu().selected).toString();
    }

    /**
     * Moves the selection down to the line that starts with the text and fires it.
     */
    static void choose(String text) throws InterruptedException {
        for (int k = 0; k < 40 && !selected().startsWith(text); k++)
            key(DOWN);
        assertTrue(selected() + " is not " + text, selected().startsWith(text));
        key(FIRE);
    }

    /**
     * Pauses the race with its command and waits for the pause menu.
     */
    static void pause() throws InterruptedException {
        command("Меню");
        waitFor(() -> !micro.screen.raceShown);
    }

    /**
     * Rides the race by holding gas (up in the first control scheme) until the menus come back.
     */
    static void ride() throws InterruptedException {
        waitFor(() -> micro.screen.raceShown);
        hold(UP, true);
        waitFor(() -> !micro.screen.raceShown);
        hold(UP, false);
    }
}
