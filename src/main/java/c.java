/**
 * What GameMenu is to the menu lines: told of a line's action, and asked to show another menu.
 */
public interface c {

    void onAction(j line);

    void setCurrent(e menu, boolean back);
}
