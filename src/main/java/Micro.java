import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the screen, the tracks, the race and the menus, and runs them in one thread:
 * the menu setup, then the race loop, which hands over to the menus between races. The program
 * ends through that thread: m_aZ false ends it.
 */
public class Micro extends MIDlet implements Runnable {

    // The program runs
    static boolean m_aZ;
    // The menu loop may go on
    static boolean m_bZ;
    // The system has paused the MIDlet
    static boolean m_cZ;
    GameScreen m_di;
    Tracks m_charf;
    Race m_elseb;
    // Time in ms that the running race started
    long m_forJ;
    GameMenu gameMenu;
    private boolean destroyed;

    protected void startApp() {
        if (gameMenu == null) {
            m_aZ = true;
            m_bZ = true;
            m_charf = new Tracks();
            m_elseb = new Race(m_charf);
            m_di = new GameScreen(this);
            gameMenu = new GameMenu(this);
            new Thread(this).start();
        }
        m_cZ = false;
    }

    protected void pauseApp() {
        m_cZ = true;
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        m_aZ = false;
        gameMenu.closeStore();
    }

    public void _menuToGamevV() {
        m_bZ = false;
        gameMenu.hideCommands();
        m_di.addCommand(m_di.pauseCommand);
    }

    public void _gameToMenuvV() {
        m_bZ = true;
        m_di.removeCommand(m_di.pauseCommand);
        gameMenu.showCommands();
    }

    public void run() {
        for (int stage = 1; stage <= 7; stage++)
            gameMenu.initStage(stage);
        // Shown once the menus and their background are ready
        Display.getDisplay(this).setCurrent(m_di);
        gameMenu.runScreen(0);
        // Steps since a crash
        int crashed = 0;
        while (m_aZ) {
            if (gameMenu.consumeGameRequest()) {
                m_forJ = System.currentTimeMillis();
                crashed = 0;
            }
            if (m_cZ) {
            } else if (m_di.pauseRequested) {
                m_di.pauseRequested = false;
                gameMenu.runScreen(1);
            } else if (m_elseb._dovI() == Race.FINISHED) {
                gameMenu.setRaceTime((System.currentTimeMillis() - m_forJ) / 10);
                gameMenu.runScreen(2);
            } else if (m_elseb._dovI() == Race.CRASHED && ++crashed > 20) {
                crashed = 0;
                m_elseb._intIV(m_elseb.bike);
                m_forJ = System.currentTimeMillis();
            } else {
                m_elseb._charvV();
            }
            m_di.repaint();
            try {
                Thread.sleep(m_cZ ? 100 : 50);
            } catch (InterruptedException exception) {
            }
        }
        if (!destroyed) {
            gameMenu.closeStore();
            notifyDestroyed();
        }
    }
}
