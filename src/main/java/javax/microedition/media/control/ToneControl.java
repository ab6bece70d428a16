/*
 * In a tone sequence, negative bytes are commands or SILENCE, and non-negative bytes are notes,
 * with C4 at 60.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Sets the tone sequence a tone player plays. */
public interface ToneControl extends Control {
    byte VERSION = -2;
    byte TEMPO = -3;
    byte RESOLUTION = -4;
    byte BLOCK_START = -5;
    byte BLOCK_END = -6;
    byte PLAY_BLOCK = -7;
    byte SET_VOLUME = -8;
    byte REPEAT = -9;
    byte C4 = 60;
    byte SILENCE = -1;

    void setSequence(byte[] sequence);
}
