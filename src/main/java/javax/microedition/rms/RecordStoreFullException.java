package javax.microedition.rms;

/** A store with no room left; games catch it around addRecord and setRecord. */
public class RecordStoreFullException extends RecordStoreException {
    /**
     * Extends RecordStoreException, so a general catch handles it too.
     */
    public RecordStoreFullException() {
    }

    public RecordStoreFullException(String message) {
        super(message);
    }
}
