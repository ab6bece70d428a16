package javax.microedition.media;

/** A clock for a player. */
public interface TimeBase {
    /**
     * Players given the same TimeBase read one shared clock.
     */
    long getTime();
}
