package javax.microedition.lcdui;

/** Receives the commands fired on a displayable. */
public interface CommandListener {
    /**
     * d is the displayable the fired command was on.
     */
    void commandAction(Command c, Displayable d);
}
