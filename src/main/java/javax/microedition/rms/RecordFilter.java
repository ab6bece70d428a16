package javax.microedition.rms;

/** Picks the records an enumeration holds. */
public interface RecordFilter {
    /**
     * true keeps the candidate record in the enumeration.
     */
    boolean matches(byte[] candidate);
}
