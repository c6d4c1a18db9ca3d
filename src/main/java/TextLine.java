import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text that cannot be selected, with its own font and indent, and an icon of GameScreen
 * before it. The icons are blank placeholders.
 */
public class TextLine implements MenuLine {

    private String text;
    private Font font = Font.getDefaultFont();
    private int indent;
    // Index of the icon in GameScreen.iconWidths, or -1 for none
    private int icon = -1;

    public TextLine(String text, Micro micro) {
        this.text = text;
    }

    /**
     * Cuts a text at spaces into lines that fit the screen.
     */
    public static TextLine[] wrap(String text, Micro micro) {
        Font font = Font.getDefaultFont();
        int width = micro.screen.getWidth() - 8;
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int used = 0;
            while (end < text.length() && (used += font.charWidth(text.charAt(end))) <= width)
                end++;
            int cut = end;
            if (end < text.length()) {
                cut = text.lastIndexOf(' ', end);
                if (cut <= start)
                    cut = end;
            }
            lines.addElement(new TextLine(text.substring(start, cut), micro));
            start = cut < text.length() && text.charAt(cut) == ' ' ? cut + 1 : cut;
        }
        TextLine[] result = new TextLine[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setIcon(boolean show, int icon) {
        this.icon = show ? icon : -1;
    }

    public void perform(int action) {
    }

    public boolean isSelectable() {
        return false;
    }

    public void paint(Graphics graphics, int x, int y) {
        if (icon >= 0) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x, y + 1, GameScreen.iconWidths[icon], font.getHeight() - 2);
            graphics.setColor(0);
        }
        graphics.setFont(font);
        graphics.drawString(text, x + indent, y, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getDefaultFont());
    }

    public String toString() {
        return text;
    }
}
