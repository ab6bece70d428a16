package javax.microedition.midlet;

/** A MIDlet refusing a change of state. */
public class MIDletStateChangeException extends Exception {
    /**
     * The checked exception that startApp and destroyApp may throw.
     */
    public MIDletStateChangeException() {
    }

    public MIDletStateChangeException(String message) {
        super(message);
    }
}
