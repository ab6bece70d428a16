package javax.microedition.rms;

/** A record store name with no store behind it. */
public class RecordStoreNotFoundException extends RecordStoreException {
    /**
     * Extends RecordStoreException, so a general catch handles it too.
     */
    public RecordStoreNotFoundException() {
    }

    public RecordStoreNotFoundException(String message) {
        super(message);
    }
}
