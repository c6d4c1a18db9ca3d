import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the screen, the tracks, the race and the menus, and runs them in one thread:
 * the menu setup, then the race loop, which hands over to the menus between races. The program
 * ends through that thread: running false ends it.
 */
public class Micro extends MIDlet implements Runnable {

    // The program runs
    static boolean running;
    // The menu loop may go on
    static boolean inMenus;
    // The system has paused the MIDlet
    static boolean paused;
    GameScreen screen;
    Tracks tracks;
    Race race;
    // Time in ms that the running race started
    long raceStart;
    GameMenu gameMenu;
    private boolean destroyed;

    protected void startApp() {
        if (gameMenu == null) {
            running = true;
            inMenus = true;
            tracks = new Tracks();
            race = new Race(tracks);
            screen = new GameScreen(this);
            gameMenu = new GameMenu(this);
            new Thread(this).start();
        }
        paused = false;
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        running = false;
        gameMenu.closeStore();
    }

    public void menuToGame() {
        inMenus = false;
        gameMenu.hideCommands();
        screen.addCommand(screen.pauseCommand);
    }

    public void gameToMenu() {
        inMenus = true;
        screen.removeCommand(screen.pauseCommand);
        gameMenu.showCommands();
    }

    public void run() {
        for (int stage = 1; stage <= 7; stage++)
            gameMenu.initStage(stage);
        // Shown once the menus and their background are ready
        Display.getDisplay(this).setCurrent(screen);
        gameMenu.runScreen(0);
        // Steps since a crash
        int crashed = 0;
        while (running) {
            if (gameMenu.consumeGameRequest()) {
                raceStart = System.currentTimeMillis();
                crashed = 0;
            }
            if (paused) {
            } else if (screen.pauseRequested) {
                screen.pauseRequested = false;
                gameMenu.runScreen(1);
            } else if (race.getState() == Race.FINISHED) {
                gameMenu.setRaceTime((System.currentTimeMillis() - raceStart) / 10);
                gameMenu.runScreen(2);
            } else if (race.getState() == Race.CRASHED && ++crashed > 20) {
                crashed = 0;
                race.start(race.bike);
                raceStart = System.currentTimeMillis();
            } else {
                race.step();
            }
            screen.repaint();
            try {
                Thread.sleep(paused ? 100 : 50);
            } catch (InterruptedException exception) {
            }
        }
        if (!destroyed) {
            gameMenu.closeStore();
            notifyDestroyed();
        }
    }
}
