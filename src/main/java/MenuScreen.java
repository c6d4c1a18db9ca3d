/*
 * Holds a list of MenuLine objects with a selected index and a top row for scrolling, and passes
 * up, down and action keys on to them; each line draws itself at the x and y given here. Up and
 * down walk the selection past lines that cannot be selected, scrolling one row when the next one
 * is out of view. Built with a name array, it ignores its lines and edits those three letters in
 * place: up and down cycle the letter under a cursor, left and right move the cursor, and fire
 * returns to the parent menu through GameMenu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen: a title and its lines, scrolled to show the selected one. Made with a name, it is
 * the editor of that three-letter name instead.
 */
public class MenuScreen {

    // x where the lines start
    public int lineX = 4;
    MenuScreen parent;
    String title;
    private Micro micro;
    private byte[] name;
    Vector lines = new Vector();
    int selected;
    int top;
    /**
     * Which of the three name letters is edited, kept within 0 to 2 by perform.
     */
    private int cursor;

    public MenuScreen(String title, Micro micro, MenuScreen parent, byte[] name) {
        this.title = title;
        this.micro = micro;
        this.parent = parent;
        this.name = name;
    }

    public void add(MenuLine line) {
        lines.addElement(line);
    }

    public void clear() {
        lines.removeAllElements();
        selected = 0;
        top = 0;
    }

    public MenuScreen getParent() {
        return parent;
    }

    public byte[] getName() {
        return name;
    }

    /**
     * On showing: the first line that can be selected, scrolled to the top.
     */
    public void resetSelection() {
        top = 0;
        cursor = 0;
        selected = 0;
        // Stops at the last line even if it cannot be selected; an empty menu keeps 0.
        while (selected < lines.size() - 1 && !((MenuLine) lines.elementAt(selected)).isSelectable())
            selected++;
    }

    public void select(int line) {
        selected = line;
        if (line < top)
            top = line;
        else if (line >= top + rows())
            top = line - rows() + 1;
    }

    public void moveUp() {
        if (name != null)
            name[cursor] = (byte) (name[cursor] == 'Z' ? 'A' : name[cursor] + 1);
        else
            move(-1);
    }

    public void moveDown() {
        if (name != null)
            name[cursor] = (byte) (name[cursor] == 'A' ? 'Z' : name[cursor] - 1);
        else
            move(1);
    }

    /**
     * Moves the selection to the next line that can be selected in that direction where it is in
     * view, else scrolls one line.
     */
    private void move(int step) {
        int next = selected + step;
        while (next >= 0 && next < lines.size() && !((MenuLine) lines.elementAt(next)).isSelectable())
            next += step;
        if (!inView(next) && (step > 0 ? top + rows() < lines.size() : top > 0))
            top += step;
        // A next index past the end, or one still out of view, leaves the selection where it was.
        if (inView(next) && next < lines.size())
            selected = next;
    }

    private boolean inView(int line) {
        return line >= top && line < top + rows();
    }

    int rows() {
        // Screen height less a 4 pixel margin, in font rows, less one row for the title: a 100
        // pixel screen with a 16 pixel font gives 96 / 16 - 1 = 5.
        return (micro.screen.getHeight() - 4) / Font.getDefaultFont().getHeight() - 1;
    }

    public void perform(int action) {
        if (name == null) {
            if (selected >= 0 && selected < lines.size())
                ((MenuLine) lines.elementAt(selected)).perform(action);
        } else if (action == 1)
            micro.gameMenu.setCurrent(parent, false);
        else
            cursor = Math.max(0, Math.min(2, cursor + (action == 2 ? 1 : -1)));
    }

    public void paint(Graphics graphics) {
        int width = micro.screen.getWidth();
        int height = Font.getDefaultFont().getHeight();
        graphics.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        if (name != null) {
            for (int k = 0; k < 3; k++) {
                int x = width / 2 + (k - 1) * 16;
                if (k == cursor)
                    graphics.drawRect(x - 6, 2 * height, 12, height);
                graphics.drawChar((char) name[k], x, 2 * height, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        for (int k = top; k < lines.size() && k < top + rows(); k++) {
            // Row 0 sits one font height below the top margin, under the title.
            int y = 4 + (k - top + 1) * height;
            if (k == selected) {
                graphics.setColor(0x99CCFF);
                graphics.fillRect(0, y, width, height);
                // Black is set back so the line draws over the highlight in the usual colour.
                graphics.setColor(0);
            }
            ((MenuLine) lines.elementAt(k)).paint(graphics, lineX, y);
        }
    }
}
