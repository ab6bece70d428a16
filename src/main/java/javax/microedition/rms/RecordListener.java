package javax.microedition.rms;

/** Told of every change to a record store it was added to. */
public interface RecordListener {
    /**
     * Each call names the store and the id of the record touched.
     */
    void recordAdded(RecordStore recordStore, int recordId);

    void recordChanged(RecordStore recordStore, int recordId);

    void recordDeleted(RecordStore recordStore, int recordId);
}
