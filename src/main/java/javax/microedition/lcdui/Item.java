/*
 * Base of form items: stores the label, layout bits, preferred size, attached commands and an item
 * command listener, and provides the label wrapping and painting that subclasses share. Subclasses
 * supply height(width) and paint, which the containing screen uses for layout and drawing, along
 * with select and the input hooks. Mutators call changed(), which asks the owning Screen to
 * repaint, while notifyStateChanged reports to the owner only when it is a Form.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * Abstract MIDP form item.
 *
 * <p>Items are laid out in a single-column scroll layout. Items with commands
 * can receive focus; state changes are forwarded to the owning
 * {@link Form#stateChanged(Item)}.
 */
public abstract class Item {
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_CENTER = 3;
    public static final int LAYOUT_TOP = 16;
    public static final int LAYOUT_BOTTOM = 32;
    public static final int LAYOUT_VCENTER = 48;
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;
    public static final int LAYOUT_SHRINK = 0x400;
    public static final int LAYOUT_EXPAND = 0x800;
    public static final int LAYOUT_VSHRINK = 0x1000;
    public static final int LAYOUT_VEXPAND = 0x2000;
    public static final int LAYOUT_2 = 0x4000;

    public static final int PLAIN = 0;
    public static final int HYPERLINK = 1;
    public static final int BUTTON = 2;

    String label;
    int layout;
    /**
     * Containing screen; while it is null, changed() and notifyStateChanged do nothing.
     */
    Screen owner;
    /**
     * Insertion-ordered and free of duplicates; the first entry is the fallback for select.
     */
    final java.util.List<Command> itemCommands = new ArrayList<>();
    Command defaultCommand;
    ItemCommandListener itemListener;
    /**
     * -1 means no preferred size was set.
     */
    int preferredWidth = -1;
    int preferredHeight = -1;

    Item(String label) {
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    public String getLabel() {
        return label;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
        changed();
    }

    public void addCommand(Command command) {
        if (command == null) throw new NullPointerException();
        // Duplicates are detected with equals, so re-adding a command keeps its original position.
        if (!itemCommands.contains(command)) itemCommands.add(command);
    }

    public void removeCommand(Command command) {
        itemCommands.remove(command);
        // Only a default that is the very same instance is cleared.
        if (defaultCommand == command) defaultCommand = null;
    }

    public void setItemCommandListener(ItemCommandListener listener) {
        this.itemListener = listener;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    /** Override preferred size (width and height in pixels, or {@code -1} for auto). */
    public void setPreferredSize(int width, int height) {
        this.preferredWidth = width;
        this.preferredHeight = height;
    }

    public int getMinimumWidth() {
        return 0;
    }

    public int getMinimumHeight() {
        return 0;
    }

    /** Register the default command for item selection; it is also added to the item's commands. */
    public void setDefaultCommand(Command command) {
        // Passing null clears the default but leaves the previous command in the list.
        this.defaultCommand = command;
        if (command != null) addCommand(command);
    }

    /** Notify the owning {@link Form} that this item's state changed. */
    public void notifyStateChanged() {
        if (owner instanceof Form) ((Form) owner).stateChanged(this);
    }

    void changed() {
        if (owner != null) owner.repaintScreen();
    }

    boolean focusable() {
        // Only items carrying at least one command can take focus.
        return !itemCommands.isEmpty();
    }

    abstract int height(int width);

    abstract void paint(Graphics graphics, int y, int width, boolean focused);

    boolean select() {
        // The default command wins; otherwise the first added command is used.
        Command command = defaultCommand != null ? defaultCommand
                : itemCommands.isEmpty() ? null : itemCommands.get(0);
        if (command != null && itemListener != null) {
            itemListener.commandAction(command, this);
            // True only when a listener actually received the command; an item with commands but
            // no listener returns false.
            return true;
        }
        return false;
    }

    /**
     * Input hooks for subclasses; these defaults consume nothing, ignore typed characters and
     * report no interest in text input.
     */
    boolean side(int action) {
        return false;
    }

    void typed(char ch) {
    }

    boolean wantsText() {
        return false;
    }

    int labelHeight(int width) {
        if (label == null || label.isEmpty()) return 0;
        // The wrapping width leaves 4 pixels of margin on each side; two wrapped lines in a
        // 14-pixel bold font give 28.
        return Screen.wrap(label, Screen.bold(), width - 8).size() * Screen.bold().getHeight();
    }

    int paintLabel(Graphics graphics, int y, int width, boolean focused) {
        // Returns y unchanged when there is no label, so the content starts at the item top.
        if (label == null || label.isEmpty()) return y;
        graphics.setFont(Screen.bold());
        // Focused items draw the label in the background colour; the font and colour set here stay
        // on graphics for the caller.
        graphics.setColor(focused ? Screen.BACKGROUND : Screen.TEXT);
        for (String line : Screen.wrap(label, Screen.bold(), width - 8)) {
            graphics.drawString(line, 4, y, Graphics.LEFT | Graphics.TOP);
            y += Screen.bold().getHeight();
        }
        // Returns the y just below the last label line, where subclasses start their content.
        return y;
    }
}
