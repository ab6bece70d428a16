package javax.microedition.media.control;

import javax.microedition.media.Control;

/** A player's own volume, 0 to 100, and mute. */
public interface VolumeControl extends Control {
    void setMute(boolean mute);

    boolean isMuted();

    /**
     * level is on the same 0 to 100 scale as getLevel.
     */
    int setLevel(int level);

    int getLevel();
}
