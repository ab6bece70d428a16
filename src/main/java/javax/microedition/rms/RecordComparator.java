package javax.microedition.rms;

/** Orders the records of an enumeration; the result is used directly as a sort key. */
public interface RecordComparator {
    /**
     * PRECEDES puts rec1 first; FOLLOWS puts rec2 first.
     */
    int EQUIVALENT = 0;
    int FOLLOWS = 1;
    int PRECEDES = -1;

    int compare(byte[] rec1, byte[] rec2);
}
