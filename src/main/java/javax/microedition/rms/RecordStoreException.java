package javax.microedition.rms;

/** Base of the record store errors. */
public class RecordStoreException extends Exception {
    /**
     * Checked base class, so one catch covers every record store error.
     */
    public RecordStoreException() {
    }

    public RecordStoreException(String message) {
        super(message);
    }
}
