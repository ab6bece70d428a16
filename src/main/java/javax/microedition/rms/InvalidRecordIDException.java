package javax.microedition.rms;

/** A record id that is not in the store. */
public class InvalidRecordIDException extends RecordStoreException {
    /**
     * Extends RecordStoreException, so a general catch handles it too.
     */
    public InvalidRecordIDException() {
    }

    public InvalidRecordIDException(String message) {
        super(message);
    }
}
