/**
 * What GameMenu is to the menu lines: told of a line's action, and asked to show another menu.
 */
public interface MenuListener {

    void onAction(MenuLine line);

    void setCurrent(MenuScreen menu, boolean back);
}
