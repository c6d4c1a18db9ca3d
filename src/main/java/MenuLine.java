import javax.microedition.lcdui.Graphics;

/**
 * A menu line: drawn by MenuScreen, selectable or not, and told of key actions: 1 fire, 2 right, 3 left.
 */
public interface MenuLine {

    void perform(int action);

    boolean isSelectable();

    void paint(Graphics graphics, int x, int y);
}
