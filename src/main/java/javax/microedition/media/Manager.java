package javax.microedition.media;

import com.zendetec.j2me.SoundPlayers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Entry point of the media API; players come from {@link SoundPlayers}. */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    /** Reads the whole stream, then picks a player by content type (or the data's header). */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            // A null stream fails at once, before any reading.
            throw new IllegalArgumentException();
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole sound is held in memory before any player exists. A read of 0 also ends the
        // loop.
        for (int n; (n = stream.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return SoundPlayers.createPlayer(data.toByteArray(), type);
    }

    /** Only the tone device can be opened by locator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Comparing on the constant makes a null locator fall through to the MediaException.
        if (TONE_DEVICE_LOCATOR.equals(locator)) {
            return SoundPlayers.createToneSequencePlayer();
        }
        throw new MediaException("Unsupported locator: " + locator);
    }

    public static void playTone(int note, int duration, int volume) throws MediaException {
        SoundPlayers.playTone(note, duration, volume);
    }

    /** Re-applies the current master volume to the live players. */
    public static void soundSettingsChanged() {
        SoundPlayers.applyMasterVolume();
    }

    /** Closes every player of the game. */
    public static void closeAll() {
        SoundPlayers.closeAll();
    }
}
