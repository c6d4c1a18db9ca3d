import javax.microedition.lcdui.Graphics;

/**
 * A menu line with a value out of a list, a yes/no switch, or a plain action line. Values above
 * the unlocked one are shown locked. Its list menu offers the values a line each.
 */
public class MenuItem implements MenuLine, MenuListener {

    private String title;
    private int value;
    private MenuListener listener;
    private String[] values;
    private boolean yesNo;
    private Micro micro;
    // Parent of the list menu
    private MenuScreen menu;
    private boolean action;
    private int unlocked;
    private boolean fired;
    private MenuScreen list;

    public MenuItem(String title, int value, MenuListener listener, String[] values, boolean yesNo, Micro micro, MenuScreen menu, boolean action) {
        this.title = title;
        this.value = value;
        this.listener = listener;
        this.values = values;
        this.yesNo = yesNo;
        this.micro = micro;
        this.menu = menu;
        this.action = action;
        unlocked = getLastIndex();
    }

    public int getValue() {
        return value;
    }

    /**
     * Past the last value it goes back to 0.
     */
    public void setValue(int value) {
        this.value = value > getLastIndex() ? 0 : value;
    }

    public int getLastIndex() {
        return values == null ? 0 : values.length - 1;
    }

    public int getUnlocked() {
        return unlocked;
    }

    /**
     * The highest unlocked value, at most the last one; -1 locks all.
     */
    public void setUnlocked(int unlocked) {
        this.unlocked = Math.min(unlocked, getLastIndex());
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
        setValue(value);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * True when the last report came from fire on a line that is not yes/no.
     */
    public boolean wasFired() {
        return fired;
    }

    public void setListParent(MenuScreen parent) {
        menu = parent;
        if (list != null)
            list.parent = parent;
    }

    public MenuScreen getList() {
        rebuildList();
        return list;
    }

    public void rebuildList() {
        if (list == null)
            list = new MenuScreen(title, micro, menu, null);
        list.clear();
        for (int k = 0; k <= getLastIndex(); k++)
            list.add(new MenuItem(valueText(k), k, this, null, false, micro, menu, true));
    }

    private String valueText(int k) {
        return k > unlocked ? values[k] + " [закрыт]" : values[k];
    }

    /**
     * An action line reports fire alone, as a link does.
     */
    public void perform(int action) {
        if (this.action && action != 1)
            return;
        fired = action == 1 && !yesNo;
        if (values != null && !this.action) {
            if (action == 2 || action == 1 && yesNo)
                setValue(value + 1);
            else if (action == 3)
                value = value == 0 ? getLastIndex() : value - 1;
        }
        listener.onAction(this);
    }

    /**
     * A line of the list was chosen: its value becomes this line's.
     */
    public void onAction(MenuLine line) {
        value = ((MenuItem) line).getValue();
        fired = false;
        listener.setCurrent(menu, false);
        listener.onAction(this);
    }

    public void setCurrent(MenuScreen target, boolean back) {
        listener.setCurrent(target, back);
    }

    public boolean isSelectable() {
        return true;
    }

    public void paint(Graphics graphics, int x, int y) {
        graphics.drawString(toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public String toString() {
        return values == null || action ? title : title + ": " + valueText(value);
    }
}
