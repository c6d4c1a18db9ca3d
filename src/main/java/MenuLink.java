/*
 * A menu line that only opens another menu: it is always selectable and draws its title.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A link: fire shows its target menu.
 */
public class MenuLink implements MenuLine {

    private String title;
    private MenuScreen target;
    private MenuListener listener;

    public MenuLink(String title, MenuScreen target, MenuListener listener) {
        this.title = title;
        this.target = target;
        this.listener = listener;
    }

    public void perform(int action) {
        // Only fire acts, asking the listener to show the target with back false; right and left
        // do nothing.
        if (action == 1)
            listener.setCurrent(target, false);
    }

    public boolean isSelectable() {
        return true;
    }

    public void paint(Graphics graphics, int x, int y) {
        graphics.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public String toString() {
        return title;
    }
}
