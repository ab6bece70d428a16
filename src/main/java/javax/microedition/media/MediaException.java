package javax.microedition.media;

/** A media operation that could not be done. */
public class MediaException extends Exception {
    /**
     * Checked, so callers of realize, start and the like must handle it.
     */
    public MediaException() {
    }

    public MediaException(String reason) {
        super(reason);
    }
}
