import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen: draws the menus or the race, and hands keys, the pointer and commands on to them.
 */
public class GameScreen extends Canvas implements CommandListener {

    // Widths of the menu icons; 5, 6 and 7 are the first, second and third places
    static int[] iconWidths = {10, 10, 10, 10, 10, 10, 10, 10};
    // The race is shown
    boolean raceShown;
    boolean pauseRequested;
    Command pauseCommand = new Command("Меню", Command.SCREEN, 1);
    private Micro micro;
    private int controlScheme;
    private boolean joystick;
    // Game actions of gas, brake, lean back and lean forward in each control scheme
    private static final int[][] CONTROL_KEYS = {
        {UP, DOWN, LEFT, RIGHT}, {RIGHT, LEFT, UP, DOWN}, {FIRE, DOWN, LEFT, RIGHT}
    };

    public GameScreen(Micro micro) {
        this.micro = micro;
        setCommandListener(this);
    }

    protected void paint(Graphics graphics) {
        if (raceShown && Micro.running) {
            resetGraphics(graphics);
            micro.race.paint(graphics, micro.gameMenu.getControlFlags(), (System.currentTimeMillis() - micro.raceStart) / 10);
            if (joystick)
                graphics.drawRect(getWidth() / 3, getHeight() / 3, getWidth() / 3, getHeight() / 3);
        } else {
            micro.gameMenu.paintScreen(graphics);
        }
    }

    public void resetGraphics(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(0);
    }

    public void setControlScheme(int scheme) {
        controlScheme = scheme;
    }

    public void setJoystick(boolean on) {
        joystick = on;
    }

    protected void keyPressed(int key) {
        if (raceShown)
            holdKey(key, true);
        else
            micro.gameMenu.dispatchKey(key);
    }

    protected void keyRepeated(int key) {
        if (!raceShown)
            micro.gameMenu.handleKey(key);
    }

    protected void keyReleased(int key) {
        if (raceShown)
            holdKey(key, false);
    }

    private void holdKey(int key, boolean down) {
        int action = getGameAction(key);
        for (int k = 0; k < 4; k++)
            if (CONTROL_KEYS[controlScheme][k] == action)
                micro.race.hold(k, down);
    }

    /**
     * The joystick: the upper third of the screen gives gas, the lower third brakes, the left and
     * right thirds lean back and forward.
     */
    protected void pointerPressed(int x, int y) {
        if (raceShown && joystick) {
            micro.race.hold(0, y < getHeight() / 3);
            micro.race.hold(1, y > getHeight() * 2 / 3);
            micro.race.hold(2, x < getWidth() / 3);
            micro.race.hold(3, x > getWidth() * 2 / 3);
        }
    }

    protected void pointerDragged(int x, int y) {
        pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        if (raceShown && joystick)
            for (int k = 0; k < 4; k++)
                micro.race.hold(k, false);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == pauseCommand)
            pauseRequested = true;
        else
            micro.gameMenu.commandAction(command, displayable);
    }
}
