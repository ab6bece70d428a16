package javax.microedition.lcdui;

/** Receives the commands fired on an item. */
public interface ItemCommandListener {
    /**
     * item is the item whose command fired, not its form.
     */
    void commandAction(Command c, Item item);
}
