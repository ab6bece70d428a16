package javax.microedition.lcdui;

/** Told when the user changes an item of a form. */
public interface ItemStateListener {
    /**
     * item is the changed item itself, not its form.
     */
    void itemStateChanged(Item item);
}
