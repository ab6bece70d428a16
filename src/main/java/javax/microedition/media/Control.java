package javax.microedition.media;

/** Marker of the objects a player hands out through getControl. */
public interface Control {
}
