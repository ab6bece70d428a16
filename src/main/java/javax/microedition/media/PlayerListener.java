/*
 * The string constants are the values passed as playerUpdate's event argument, so listeners
 * compare against them.
 */
package javax.microedition.media;

/** Receives a player's events. */
public interface PlayerListener {
    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String CLOSED = "closed";
    String VOLUME_CHANGED = "volumeChanged";

    void playerUpdate(Player player, String event, Object eventData);
}
