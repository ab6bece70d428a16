package com.nokia.mid.sound;

import com.zendetec.j2me.SoundPlayers;
import com.zendetec.j2me.ToneSequenceConverter;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Nokia UI sound: a beep or a packed ringtone, played as a tone sequence; WAV data as is. */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final Player player;

    /** A single beep of the given frequency (Hz) and length (ms). */
    public Sound(int freq, long duration) {
        player = SoundPlayers.createPlayer(ToneSequenceConverter.buildToneSequence(freq, duration), "audio/x-tone-seq");
    }

    public Sound(byte[] data, int type) {
        player = type == FORMAT_WAV ? SoundPlayers.createPlayer(data, "audio/x-wav")
                : SoundPlayers.createPlayer(ToneSequenceConverter.convertToSequence(data), "audio/x-tone-seq");
    }

    /** Plays loop times; 0 loops for ever. */
    public void play(int loop) {
        try {
            player.stop();
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (MediaException e) {
            System.err.println("[J2ME] sound: " + e);
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (MediaException e) {
            System.err.println("[J2ME] sound: " + e);
        }
    }
}
