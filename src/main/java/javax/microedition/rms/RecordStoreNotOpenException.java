package javax.microedition.rms;

/** An operation on a closed record store. */
public class RecordStoreNotOpenException extends RecordStoreException {
    /**
     * Extends RecordStoreException, so a general catch handles it too.
     */
    public RecordStoreNotOpenException() {
    }

    public RecordStoreNotOpenException(String message) {
        super(message);
    }
}
