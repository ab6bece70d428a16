/*
 * Lays out its items top to bottom and tracks one focused index, which moves only between
 * focusable items. UP and DOWN first let a focused ChoiceGroup move its own selection, then move
 * focus, and scroll by one text line once no focusable item lies further on. Each item belongs to
 * at most one form through its owner field, which append, insert and set fill in and removal
 * clears. Commands attached to the focused item fill an empty left soft slot and go to the item's
 * own listener.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/** Scrolling form of items: focus traversal between focusable items,
 *  scrolling by pixel, ChoiceGroup navigation and item commands. */
public class Form extends Screen {
    private final java.util.List<Item> items = new ArrayList<>();
    private ItemStateListener stateListener;
    /**
     * Index into items of the focused item, or -1 while none is focusable.
     */
    private int focus = -1;

    public Form(String title) {
        this.title = title;
    }

    public Form(String title, Item[] items) {
        this(title);
        if (items != null)
            for (Item i : items)
                append(i);
    }

    public int append(Item item) {
        if (item == null)
            throw new NullPointerException();
        // An item already in a form, this one or another, is rejected.
        if (item.owner != null)
            throw new IllegalStateException();
        item.owner = this;
        items.add(item);
        // The first focusable item appended takes focus when nothing has it.
        if (focus < 0 && item.focusable())
            focus = items.size() - 1;
        repaintScreen();
        return items.size() - 1;
    }

    public int append(String str) {
        return append(new StringItem(null, str));
    }

    public int append(Image img) {
        return append(new ImageItem(null, img, ImageItem.LAYOUT_DEFAULT, null));
    }

    public void insert(int itemNum, Item item) {
        if (itemNum < 0 || itemNum > items.size())
            throw new IndexOutOfBoundsException();
        if (item.owner != null)
            throw new IllegalStateException();
        item.owner = this;
        items.add(itemNum, item);
        // Inserting at or before the focused index pushes that item down, so focus follows it.
        if (focus >= itemNum)
            focus++;
        repaintScreen();
    }

    public void delete(int itemNum) {
        items.remove(itemNum).owner = null;
        // Deleting an earlier item moves focus down, so the same item stays focused; focus is
        // clamped to the new last index, and is -1 once the form is empty.
        if (itemNum < focus)
            focus--;
        if (focus >= items.size())
            focus = items.size() - 1;
        repaintScreen();
    }

    public void deleteAll() {
        for (Item i : items)
            i.owner = null;
        items.clear();
        focus = -1;
        scroll = 0;
        repaintScreen();
    }

    public void set(int itemNum, Item item) {
        if (item.owner != null)
            throw new IllegalStateException();
        // The replaced item is released so it can be appended elsewhere; focus keeps the same
        // index and so moves to the new item.
        items.get(itemNum).owner = null;
        item.owner = this;
        items.set(itemNum, item);
        repaintScreen();
    }

    public Item get(int itemNum) {
        return items.get(itemNum);
    }

    public void setItemStateListener(ItemStateListener listener) {
        this.stateListener = listener;
    }

    public int size() {
        return items.size();
    }

    @Override
    public int getWidth() {
        return super.getWidth();
    }

    @Override
    public int getHeight() {
        return contentHeight();
    }

    void stateChanged(Item item) {
        ItemStateListener stateListener = this.stateListener;
        if (stateListener != null)
            stateListener.itemStateChanged(item);
    }

    private Item focused() {
        return focus >= 0 && focus < items.size() ? items.get(focus) : null;
    }

    @Override
    Command[] softCommands() {
        Command[] soft = super.softCommands();
        Item item = focused();
        // The item's command is used only when the form has no left command, and its default
        // command wins over the first one added.
        if (item != null && soft[0] == null && !item.itemCommands.isEmpty())
            soft[0] = item.defaultCommand != null ? item.defaultCommand
                    : item.itemCommands.get(0);
        return soft;
    }

    @Override
    void fireCommand(Command cmd) {
        // commands added directly to an item are delivered to its listener,
        // everything else to the screen's listener
        Item item = focused();
        // An item command goes to the item only while that item is focused; otherwise it falls
        // through to the form's listener.
        if (item != null && item.itemCommands.contains(cmd) && item.itemListener != null)
            item.itemListener.commandAction(cmd, item);
        else
            super.fireCommand(cmd);
    }

    @Override
    boolean wantsText() {
        Item item = focused();
        return item != null && item.wantsText();
    }

    @Override
    void typed(char ch) {
        Item item = focused();
        if (item != null)
            item.typed(ch);
    }

    @Override
    void navigate(int action, int keyCode) {
        Item item = focused();
        if (action == Canvas.FIRE) {
            if (item != null)
                item.select();
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            if (item != null)
                item.side(action);
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // within-group choice navigation first
            if (item instanceof ChoiceGroup && ((ChoiceGroup) item).move(action)) {
                revealFocus();
                return;
            }
            // otherwise move the item focus to the next focusable item
            int delta = action == Canvas.UP ? -1 : 1;
            int next = focus;
            // Searches outward from the neighbour of focus; with focus -1 and DOWN, the search
            // starts at index 0.
            for (int i = focus + delta; i >= 0 && i < items.size(); i += delta)
                if (items.get(i).focusable()) {
                    next = i;
                    break;
                }
            if (next != focus) {
                focus = next;
                revealFocus();
            } else {
                // With no focusable item in that direction, it scrolls one line instead and never
                // goes above the top.
                scroll = Math.max(0, scroll + delta * font().getHeight());
            }
        } else
            return;
        repaintScreen();
    }

    private void revealFocus() {
        // Sums the heights of earlier items to find the focused item's top, then asks Screen to
        // bring that span into view.
        int w = getWidth(), y = 0;
        for (int i = 0; i < items.size(); i++) {
            int h = items.get(i).height(w);
            if (i == focus) {
                reveal(y, y + h);
                return;
            }
            y += h;
        }
    }

    @Override
    void paintContent(Graphics g, int y, int w) {
        // Content starts 4 px below y and moves up by the scroll offset.
        y += 4 - scroll;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int h = item.height(w);
            // ChoiceGroup and TextField get no highlight bar but are still told they are focused.
            boolean focused = (i == focus) && item.focusable()
                    && !(item instanceof ChoiceGroup) && !(item instanceof TextField);
            if (focused) {
                g.setColor(HIGHLIGHT);
                // The bar starts 2 px above the item and covers its full height plus those 2 px.
                g.fillRect(0, y - 2, w, h + 2);
            }
            item.paint(g, y, w, i == focus && item.focusable());
            y += h;
        }
    }
}
