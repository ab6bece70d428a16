/*
 * Builds MIDP Player objects from byte arrays: createPlayer picks a MIDI, WAV or silent
 * implementation from the lower-cased content type, or from sniffed header bytes when none is
 * given, and registers each player in a weak set that closeAll and applyMasterVolume walk over
 * copies of. BasePlayer holds the lifecycle state machine under the player's monitor and calls
 * subclass hooks to open, resume, pause and release audio; a failed open switches that player to a
 * one-second silent timer. Tone sequences go through ToneConverter into Standard MIDI File bytes
 * before MidiPlayer parses them, and WAV bytes go through AdpcmDecoder into a PCM stream that
 * WavPlayer loads into a Clip. Listener events run on daemon threads chained by join, so each
 * player's events stay in order. playTone shares one lazily opened synthesizer, guarded by the
 * SoundPlayers class lock, which closeAll also closes.
 */
package com.zendetec.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Implementations of the {@code javax.microedition.media} API backed by the
 * desktop {@code javax.sound} stack:
 *
 * <ul>
 *   <li><b>MIDI / SP-MIDI</b> – played by a {@link Sequencer}/
 *       {@link Synthesizer} pair per player; MIDP tone sequences are
 *       converted to MIDI first. Single tones go through one shared
 *       synthesizer channel.</li>
 *   <li><b>WAV</b> – read by the system; IMA ADPCM (RIFF {@code 0x0011})
 *       that the system rejects is decoded to 16-bit PCM up front. Played
 *       through a {@link Clip}.</li>
 *   <li>Everything else gets a silent player.</li>
 * </ul>
 *
 * All volume is scaled by the game's master gain (0–1 from
 * {@link MidpContext#getVolume()}) multiplied by the player's own
 * {@link VolumeControl} level (0–100).
 */
public final class SoundPlayers {

    /**
     * Live sounds; weak so finished players can be collected.
     */
    private static final Set<BasePlayer> activeSounds =
            Collections.newSetFromMap(
                    new WeakHashMap<BasePlayer, Boolean>());

    /**
     * Shared by playTone and guarded by the SoundPlayers.class monitor; null until the first
     * audible tone, and reset to null by closeAll or by a failed open.
     */
    private static Synthesizer synthesizer;

    private SoundPlayers() {
    }

    // ---- Volume scaling ------------------------------------------------------

    /**
     * Master gain, 0.0–1.0, from the current context (0.0 when there is no
     * context or its sound is disabled).
     */
    static float getMasterVolume() {
        // With no current context, or with sound disabled, every effective volume computed from
        // this is 0.
        MidpContext ctx = MidpContext.getCurrent();
        if (ctx == null || !ctx.isSoundEnabled()) {
            return 0f;
        }
        // Clamped so a context value outside the range cannot push gains past full scale; for
        // example 1.3 becomes 1.0 and -0.2 becomes 0.
        return Math.max(0f, Math.min(1f, ctx.getVolume()));
    }

    // ---- Player creation -----------------------------------------------------

    public static Player createPlayer(byte[] data, String contentType) {
        // An explicit type wins over sniffing; only a null type makes the header bytes count. The
        // original, possibly null, contentType is what the players store.
        String type = (contentType != null)
                ? contentType.toLowerCase()
                : detectContentType(data);
        try {
            // Checked before "tone", so any type naming MIDI goes here; "mid" already covers
            // "midi" and "sp-midi".
            if (type.contains("midi")
                    || type.contains("mid")
                    || type.contains("sp-midi")) {
                // The MidiPlayer constructor does not parse the data, so malformed MIDI is not
                // caught here; it surfaces later as a MediaException from realize.
                return track(new MidiPlayer(data, contentType));
            }
            if (type.contains("tone")) {
                // Conversion happens eagerly, so a tone sequence that ToneConverter rejects falls
                // through to the silent player below.
                return track(new MidiPlayer(ToneConverter.toMidi(data),
                        contentType));
            }
            if (type.contains("wav")) {
                // WavPlayer decodes the audio in its constructor, so an unreadable WAV throws here
                // and also ends up as a SilentPlayer.
                return track(new WavPlayer(data, contentType));
            }
        } catch (Exception e) {
            System.err.println("[J2ME] sound " + contentType + ": " + e);
        }
        // Other formats or load failures: keep the Player API contract
        // silently.
        return track(new SilentPlayer(contentType, data));
    }

    /**
     * A player on which the caller composes a sequence via ToneControl.
     */
    public static Player createToneSequencePlayer() {
        // Null data makes openResources create an empty sequence, so the player can be prefetched
        // and started before setSequence supplies any tones.
        return track(new MidiPlayer(null, "audio/x-tone-seq"));
    }

    private static String detectContentType(byte[] data) {
        // The length check needs at least 5 bytes, so data that is exactly the 4-byte "MThd" tag
        // is reported as unknown.
        if (data.length > 4
                && data[0] == 'M' && data[1] == 'T'
                && data[2] == 'h' && data[3] == 'd') {
            return "audio/midi";
        }
        // Only bytes 0, 1 and 8 are compared, the first two letters of "RIFF" and the first of
        // "WAVE", with at least 13 bytes required.
        if (data.length > 12
                && data[0] == 'R' && data[1] == 'I'
                && data[8] == 'W') {
            return "audio/x-wav";
        }
        return "audio/unknown";
    }

    /**
     * Every created player is registered so closeAll and applyMasterVolume can reach it. The weak set lets
     * unreferenced players be collected without being closed.
     */
    private static <T extends BasePlayer> T track(T player) {
        // WeakHashMap is not thread-safe, so every access to the set goes through its own monitor.
        synchronized (activeSounds) {
            activeSounds.add(player);
        }
        return player;
    }

    /**
     * Returns a copy so callers can run close or applyVolume on each player without holding the
     * set's lock while those methods take the player's lock.
     */
    private static List<BasePlayer> snapshotActiveSounds() {
        synchronized (activeSounds) {
            return new ArrayList<BasePlayer>(activeSounds);
        }
    }

    // ---- Global control ------------------------------------------------------

    public static void closeAll() {
        // Players are closed first, then the shared tone synthesizer; a later playTone opens a new
        // synthesizer.
        for (BasePlayer p : snapshotActiveSounds()) {
            p.close();
        }
        synchronized (SoundPlayers.class) {
            if (synthesizer != null) {
                synthesizer.close();
            }
            synthesizer = null;
        }
    }

    /**
     * Re-applies the current master volume to every live player.
     */
    public static void applyMasterVolume() {
        // Players are not stopped; only their output level is refreshed from the
        // master volume.
        for (BasePlayer p : snapshotActiveSounds()) {
            p.applyVolume();
        }
    }

    // ---- Manager.playTone ----------------------------------------------------

    public static void playTone(final int note, final int durationMs,
                                int volumePercent) throws MediaException {
        // Notes outside the 7-bit MIDI range and non-positive durations are rejected before any
        // audio resource is touched.
        if (note < 0 || note > 127 || durationMs <= 0) {
            throw new IllegalArgumentException();
        }
        // Example: master 0.5 and volumePercent 80 give 0.5 × 80 / 100 = 0.4; volumePercent 150 is
        // clamped to 100 first.
        float vol = getMasterVolume()
                * Math.max(0, Math.min(100, volumePercent)) / 100f;
        if (vol <= 0f) {
            // Nothing reaches the speakers; skip.
            return;
        }
        final Synthesizer synth;
        // The class lock ensures only one thread creates and opens the shared synthesizer, and
        // closeAll cannot null it in the middle of that.
        synchronized (SoundPlayers.class) {
            try {
                if (synthesizer == null) {
                    synthesizer = MidiSystem.getSynthesizer();
                    synthesizer.open();
                    // General MIDI program 80: square lead.
                    synthesizer.getChannels()[0].programChange(80);
                }
            } catch (Exception e) {
                // Any open failure is reported as MediaException, and the next tone tries again.
                synthesizer = null;
                throw new MediaException(e.toString());
            }
            // The local copy keeps this call working on the synthesizer it saw even if closeAll
            // clears the field right after the lock is released.
            synth = synthesizer;
        }
        final MidiChannel channel = synth.getChannels()[0];
        // Velocity is kept at least 1 because a note-on with velocity 0 acts as a note-off in
        // MIDI; for vol 0.4 the velocity is (int) 50.8 = 50.
        channel.noteOn(note, Math.max(1, (int) (127 * vol)));
        // Each tone gets its own daemon thread that sleeps for the duration and then sends the
        // note-off; an interrupt only cuts the wait short, and the note-off still follows.
        Thread off = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(durationMs);
                } catch (InterruptedException ex) {
                }
                channel.noteOff(note);
            }
        }, "tone-off");
        off.setDaemon(true);
        off.start();
    }

    // ---- Base player ---------------------------------------------------------

    /**
     * Shared state machine and listener handling. Subclasses implement the
     * actual playback hooks; {@code notifyEndOfMedia} calls may come from
     * audio threads.
     */
    abstract static class BasePlayer implements Player, VolumeControl {

        /**
         * Stored exactly as passed to the factory, so it can be null.
         */
        final String contentType;
        /**
         * One of the Player state constants; read and written under this player's monitor.
         */
        int state = Player.UNREALIZED;
        /**
         * loopCount -1 means loop forever. 0 is rejected by the checks in
         * setLoopCount. remainingLoops is reset from it on every start.
         */
        int loopCount = 1;
        /**
         * Counts the plays still due in the current run; MidiPlayer decrements it at each end of
         * track.
         */
        int remainingLoops;
        /**
         * Player's own volume, 0 to 100, multiplied with the master gain in getEffectiveVolume.
         */
        int level = 100;
        boolean muted;

        /**
         * Guarded by its own monitor rather than the player's, so adding or removing listeners
         * does not wait for playback calls.
         */
        private final List<PlayerListener> listeners =
                new ArrayList<PlayerListener>();
        /**
         * Stored for getTimeBase only; playback timing does not read it.
         */
        private TimeBase timeBase;
        /**
         * Set when openResources throws; from then on start and stop drive startSilentTimer
         * instead of the subclass hooks.
         */
        private boolean silent;
        private Thread silentThread;
        /**
         * The most recent event-delivery thread; the next one joins it so events are delivered in
         * order.
         */
        private Thread lastEventThread;

        BasePlayer(String contentType) {
            this.contentType = contentType;
        }

        // ---- volume ----

        float getEffectiveVolume() {
            // Example: master 0.5 with level 60 gives 0.5 × 60 / 100 = 0.3; muting forces 0
            // without changing level.
            return muted ? 0f
                    : (SoundPlayers.getMasterVolume() * level / 100f);
        }

        /**
         * Re-applies the effective volume to the live output (called when
         * the master volume or this player's level changes).
         */
        abstract void applyVolume();

        // ---- lifecycle hooks ----

        /**
         * Opens resources; called on prefetch. May throw — the player then
         * degrades to a silent one.
         */
        abstract void openResources() throws IOException,
                InvalidMidiDataException, MidiUnavailableException,
                LineUnavailableException;

        abstract void resumePlayback();

        abstract void pausePlayback();

        abstract void releaseResources();

        void checkNotClosed() {
            if (state == CLOSED) {
                throw new IllegalStateException("Player closed");
            }
        }

        public synchronized void realize() throws MediaException {
            checkNotClosed();
            // Realizing again from any later state changes nothing.
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void prefetch() throws MediaException {
            checkNotClosed();
            // This dispatches to the subclass realize, so MidiPlayer's parse errors propagate as
            // MediaException before openResources runs.
            if (state == UNREALIZED) {
                realize();
            }
            if (state == REALIZED) {
                try {
                    openResources();
                } catch (Throwable t) {
                    // Unsupported codec, unavailable line, malformed data:
                    // the player plays silently instead.
                    System.err.println(
                            "[J2ME] sound " + contentType
                                    + " plays silently: " + t);
                    silent = true;
                }
                // The state becomes PREFETCHED even after a failed open, so the lifecycle and
                // events continue on the silent path.
                state = PREFETCHED;
                // Applied only after resources exist, since the subclass volume hooks act on the
                // open sequencer or clip.
                applyVolume();
            }
        }

        public synchronized void start() throws MediaException {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            // A no-op when already PREFETCHED; from UNREALIZED or REALIZED it runs realize and
            // opens resources first.
            prefetch();
            // Each start begins a fresh run of loopCount plays, whatever was left from a run that
            // stop interrupted.
            remainingLoops = loopCount;
            state = STARTED;
            if (silent) {
                startSilentTimer();
            } else {
                resumePlayback();
            }
            // The STARTED event carries the media time read at that moment under the lock.
            notifyListeners(PlayerListener.STARTED, getMediaTime());
        }

        public synchronized void stop() {
            checkNotClosed();
            // Stopping a player that is not running raises no event and does nothing.
            if (state != STARTED) {
                return;
            }
            stopPlayback();
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, getMediaTime());
        }

        public synchronized void deallocate() {
            checkNotClosed();
            // Moves a running player down through PREFETCHED to REALIZED; releaseResources is not
            // called, so the next prefetch finds the sequencer or clip still open and returns
            // early from openResources.
            if (state == STARTED) {
                stopPlayback();
                state = PREFETCHED;
            }
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public synchronized void close() {
            // A second close is ignored, so the CLOSED event is sent once.
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                stopPlayback();
            }
            // Called even if the player was never prefetched; each subclass release tolerates
            // resources that were never opened.
            releaseResources();
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }

        private void stopPlayback() {
            if (silent) {
                // The silent path has no audio to pause; interrupting the timer thread makes it
                // return without sending END_OF_MEDIA.
                if (silentThread != null) {
                    silentThread.interrupt();
                }
            } else {
                pausePlayback();
            }
        }

        private void startSilentTimer() {
            // With infinite looping the silent player never reports an end; any finite count ends
            // after one second regardless of its value.
            if (loopCount == -1) {
                return; // never ends
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    notifyEndOfMedia();
                }
            }, "silent-player");
            t.setDaemon(true);
            silentThread = t;
            t.start();
        }

        /**
         * Marks the media finished (called when playback reaches its end or
         * by the silent-player timer).
         */
        synchronized void notifyEndOfMedia() {
            // Timer and audio threads can fire after stop, deallocate or close, so a late end
            // signal is dropped unless the player is still running.
            if (state != STARTED) {
                return; // stopped meanwhile or no longer running
            }
            state = PREFETCHED;
            notifyListeners(PlayerListener.END_OF_MEDIA, getMediaTime());
        }

        // ---- time ----

        public void setTimeBase(TimeBase master) {
            this.timeBase = master;
        }

        public TimeBase getTimeBase() {
            // Without an assigned time base, a new one reading the wall clock in milliseconds is
            // returned on each call.
            return timeBase != null ? timeBase : System::currentTimeMillis;
        }

        public synchronized int getState() {
            return state;
        }

        public String getContentType() {
            return contentType;
        }

        // ---- looping ----

        public synchronized void setLoopCount(int count) {
            checkNotClosed();
            // A count of 0, or any change while playing, throws; any other value, including
            // negatives other than -1, is stored and used on the next start.
            if (count == 0 || state == STARTED) {
                throw new IllegalArgumentException();
            }
            this.loopCount = count;
        }

        // ---- listeners ----

        public void addPlayerListener(PlayerListener listener) {
            // Null listeners are ignored rather than stored, so delivery never calls a null entry.
            if (listener == null) {
                return;
            }
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        /**
         * Listeners run on a new daemon thread per event, from a copy of the list. They can
         * therefore add or remove listeners, or call back into this player, without deadlocking on
         * its lock. Each event's thread waits for the one before, so events arrive in order.
         */
        synchronized void notifyListeners(final String event, final Object eventData) {
            final PlayerListener[] snapshot;
            // The listener monitor is taken inside the player's monitor here; nothing in the shown
            // code takes them in the reverse order.
            synchronized (listeners) {
                // With no listeners no thread is created and lastEventThread is left as it was.
                if (listeners.isEmpty()) {
                    return;
                }
                snapshot = listeners.toArray(
                        new PlayerListener[0]);
            }
            // Deliver on a thread in the game's ThreadGroup when there is a
            // current context; a GameClosedException ends delivery.
            MidpContext ctx = MidpContext.getCurrent();
            // Delivering on the game's thread group ties listener threads to that game's context;
            // without a context the caller's group is used.
            ThreadGroup group = ctx != null
                    ? ctx.threadGroup
                    : Thread.currentThread().getThreadGroup();
            final Thread previous = lastEventThread;
            Thread t = new Thread(group, new Runnable() {
                public void run() {
                    try {
                        // Waiting for the previous event's thread keeps, for example, STARTED
                        // ahead of a quickly following END_OF_MEDIA for the same player.
                        if (previous != null) previous.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (PlayerListener listener : snapshot) {
                        try {
                            listener.playerUpdate(
                                    BasePlayer.this, event, eventData);
                        } catch (Throwable th) {
                            // A GameClosedException abandons the remaining listeners for this
                            // event; other throwables are logged and the next listener still runs.
                            if (th instanceof MidpContext
                                    .GameClosedException) {
                                return;
                            }
                            System.err.println(
                                    "[J2ME] playerUpdate: " + th);
                        }
                    }
                }
            }, "player-event");
            // Daemon threads so pending deliveries do not keep the JVM alive.
            t.setDaemon(true);
            lastEventThread = t;
            t.start();
        }

        // ---- controls ----

        public Control[] getControls() {
            // The player exposes itself as its only control, as the VolumeControl.
            return new Control[]{this};
        }

        public Control getControl(String controlType) {
            if (controlType == null) {
                throw new IllegalArgumentException();
            }
            // A suffix test, so both the short name and a fully qualified VolumeControl class name
            // match.
            if (controlType.endsWith("VolumeControl")) {
                return this;
            }
            return null;
        }

        /**
         * Muting changes the output at once but sends no listener event, unlike setLevel.
         */
        public void setMute(boolean mute) {
            this.muted = mute;
            applyVolume();
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int volume) {
            // Out-of-range requests are clamped, so 150 yields 100 and -5 yields 0; the clamped
            // value is returned and carried by the VOLUME_CHANGED event.
            this.level = Math.max(0, Math.min(100, volume));
            applyVolume();
            notifyListeners(PlayerListener.VOLUME_CHANGED, this);
            return level;
        }

        public int getLevel() {
            return level;
        }
    }

    // ---- MIDI player ---------------------------------------------------------

    /**
     * Plays one MIDI sequence through its own synthesizer. Null data is
     * allowed: the sequence can then be supplied later as a MIDP
     * {@link ToneControl} tone sequence via {@code setSequence}.
     */
    static final class MidiPlayer extends BasePlayer
            implements ToneControl {

        /**
         * Standard MIDI File bytes, either given at creation or produced from a tone sequence by
         * setSequence; null for a fresh tone-sequence player.
         */
        private byte[] midiData;
        /**
         * Parsed from midiData in realize, openResources or setSequence; getDuration reads it.
         */
        private Sequence sequence;
        /**
         * Per-player sequencer and synthesizer, created together in openResources and both set
         * back to null in releaseResources.
         */
        private Sequencer sequencer;
        private Synthesizer synth;

        /**
         * Volume factor for subsequently started notes (1.0 = full),
         * applied by scaling note-on velocities in a {@link Receiver}.
         */
        private volatile float velocityScale = 1f;

        MidiPlayer(byte[] midi, String contentType) {
            super(contentType);
            this.midiData = midi;
        }

        public synchronized void realize() throws MediaException {
            super.realize();
            // Parsing here makes bad MIDI data fail the realize call with a MediaException instead
            // of turning the player silent at prefetch.
            if (sequence == null && midiData != null) {
                try {
                    sequence = MidiSystem.getSequence(
                            new ByteArrayInputStream(midiData));
                } catch (Exception e) {
                    throw new MediaException("MIDI: " + e);
                }
            }
        }

        void openResources() throws IOException,
                InvalidMidiDataException, MidiUnavailableException {
            // Parses only if no sequence exists yet, so a sequence already set by realize or
            // setSequence is kept.
            if (sequence == null && midiData != null) {
                sequence = MidiSystem.getSequence(
                        new ByteArrayInputStream(midiData));
            }
            // Resolution 500 matches the sequences that ToneConverter produces.
            if (sequence == null) {
                // Empty tone sequence before setSequence: create an empty
                // (but valid) sequence so the sequencer can open.
                sequence = new Sequence(Sequence.PPQ, 500);
            }
            // A non-null sequencer means resources from an earlier prefetch are still open, as
            // after deallocate.
            if (sequencer != null) {
                return; // already opened
            }
            // A separate synthesizer and sequencer per player.
            synth = MidiSystem.getSynthesizer();
            synth.open();
            final Receiver receiver = synth.getReceiver();
            // Requesting the sequencer unconnected keeps it off the default synthesizer, so every
            // message passes through the velocity-scaling receiver below to this player's own
            // synthesizer.
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            // Volume is applied here: note-on velocity scaled by
            // velocityScale.
            sequencer.getTransmitter().setReceiver(new Receiver() {
                public void send(MidiMessage message, long timeStamp) {
                    receiver.send(scaleVelocity(message), timeStamp);
                }

                public void close() {
                }
            });
            // The sequence is attached after open and wiring; setSequence replaces it later if
            // tones change.
            sequencer.setSequence(sequence);
            // Meta events arrive on the sequencer's thread; onPlaybackEnd takes the player's lock
            // before touching state.
            sequencer.addMetaEventListener(new MetaEventListener() {
                public void meta(MetaMessage meta) {
                    if (meta.getType() == 0x2F) { // end of track
                        onPlaybackEnd();
                    }
                }
            });
        }

        private MidiMessage scaleVelocity(MidiMessage message) {
            // Only note-on messages are rescaled; everything else, including note-offs, passes
            // through so sounding notes still end.
            if (!(message instanceof ShortMessage)) {
                return message;
            }
            ShortMessage sm = (ShortMessage) message;
            try {
                // A note-on with velocity 0 is a note-off in MIDI and is left as it is.
                if (sm.getCommand() != ShortMessage.NOTE_ON
                        || sm.getData2() <= 0) {
                    return message;
                }
                // Example: velocity 100 with scale 0.5 gives 50; scale 0.004 gives round(0.4) = 0,
                // raised to 1 so the note still sounds; scale 0 gives 0, turning the message into
                // a note-off.
                int velocity = Math.round(
                        sm.getData2() * velocityScale);
                return new ShortMessage(
                        ShortMessage.NOTE_ON,
                        sm.getChannel(),
                        sm.getData1(),
                        Math.max(velocityScale > 0 ? 1 : 0, velocity));
            } catch (Exception e) {
                return message;
            }
        }

        private void onPlaybackEnd() {
            // The lock makes the state check, the loop counter and the sequencer rewind atomic
            // with respect to stop and close.
            synchronized (MidiPlayer.this) {
                if (state != STARTED) {
                    return;
                }
                // Example: loopCount 3 sets remainingLoops to 3; the first two ends decrement it
                // to 2 and 1 and replay, the third reaches 0 and ends.
                boolean loop = loopCount == -1
                        || --remainingLoops > 0;
                if (loop) {
                    sequencer.setTickPosition(0);
                    sequencer.start();
                    return;
                }
                // Rewinding before the end event lets a later start play from the beginning.
                sequencer.setTickPosition(0);
            }
            // Sent outside the lock; notifyEndOfMedia re-locks and re-checks STARTED, so a stop in
            // between suppresses the event.
            notifyEndOfMedia();
        }

        void applyVolume() {
            // The new scale affects only notes started afterwards; notes already sounding keep
            // their velocity unless the scale is 0.
            velocityScale = getEffectiveVolume();
            if (velocityScale <= 0f && synth != null) {
                // Muted or master volume 0: silence sounding notes now.
                for (MidiChannel channel : synth.getChannels()) {
                    channel.allNotesOff();
                }
            }
        }

        /**
         * Reached only when openResources succeeded, since a failed open routes start to the
         * silent timer, so the sequencer is non-null here.
         */
        void resumePlayback() {
            applyVolume();
            sequencer.start();
        }

        void pausePlayback() {
            // Stopping the sequencer does not release held notes, so every channel is silenced to
            // avoid notes hanging after a stop.
            sequencer.stop();
            for (MidiChannel channel : synth.getChannels()) {
                channel.allNotesOff();
                channel.allSoundOff();
            }
        }

        public synchronized void deallocate() {
            super.deallocate();
        }

        /**
         * Both may be null if the player was never prefetched; the fields are cleared so a later
         * openResources would create new ones.
         */
        void releaseResources() {
            if (sequencer != null) {
                sequencer.close();
            }
            if (synth != null) {
                synth.close();
            }
            sequencer = null;
            synth = null;
        }

        public synchronized long setMediaTime(long now) {
            checkNotClosed();
            // Before prefetch there is no sequencer to seek, so 0 is reported.
            if (sequencer == null) {
                return 0;
            }
            // Clamped to the sequence bounds; for example a request of -5 goes to 0 and one past
            // the end goes to the length.
            sequencer.setMicrosecondPosition(
                    Math.max(0, Math.min(now,
                            sequencer.getMicrosecondLength())));
            return sequencer.getMicrosecondPosition();
        }

        public synchronized long getMediaTime() {
            return sequencer == null
                    ? 0 : sequencer.getMicrosecondPosition();
        }

        public synchronized long getDuration() {
            // Known after realize for MIDI data; a tone-sequence player reports TIME_UNKNOWN until
            // setSequence or prefetch creates a sequence.
            return sequence == null
                    ? Player.TIME_UNKNOWN : sequence.getMicrosecondLength();
        }

        public Control getControl(String controlType) {
            // The ToneControl lookup is matched by suffix; anything else falls back to the
            // VolumeControl check in the base class.
            if (controlType != null
                    && controlType.endsWith("ToneControl")) {
                return this;
            }
            return super.getControl(controlType);
        }

        public Control[] getControls() {
            return new Control[]{this};
        }

        /**
         * Converts the MIDP tone sequence to MIDI and replaces the playback
         * data.
         */
        public synchronized void setSequence(byte[] tones) {
            // Replacing tones mid-playback is refused; every other state, including one reached
            // after close, is accepted.
            if (state == STARTED) {
                throw new IllegalStateException();
            }
            // Allowed in every state except STARTED.
            try {
                // The tones go through the same converter as createPlayer, and the result is
                // reparsed so that getDuration and a later prefetch see the new sequence.
                midiData = ToneConverter.toMidi(tones);
                sequence = MidiSystem.getSequence(
                        new ByteArrayInputStream(midiData));
                // If resources are already open, the running sequencer gets the new sequence at
                // once.
                if (sequencer != null) {
                    sequencer.setSequence(sequence);
                }
            } catch (Exception e) {
                // Both conversion and MIDI parse failures reach the caller as
                // IllegalArgumentException.
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    // ---- WAV player ----------------------------------------------------------

    static final class WavPlayer extends BasePlayer {

        /**
         * Decoded once in the constructor; openResources loads it into the clip.
         */
        private final AudioInputStream audioStream;
        private Clip clip;
        /**
         * Set when the player deliberately stops the clip (stop, deallocate,
         * close) so the resulting STOP event is not reported as end of
         * media.
         */
        private volatile boolean stopping;

        WavPlayer(byte[] data, String contentType)
                throws IOException, UnsupportedAudioFileException {
            super(contentType);
            // Decoding here lets an unreadable or unsupported WAV throw from the constructor,
            // where createPlayer turns it into a SilentPlayer.
            this.audioStream = AdpcmDecoder.openAudioStream(data);
        }

        void openResources()
                throws IOException, LineUnavailableException {
            // An already open clip is reused, as after deallocate followed by prefetch.
            if (clip != null) {
                return;
            }
            clip = AudioSystem.getClip();
            clip.open(audioStream);
            clip.addLineListener(new LineListener() {
                public void update(LineEvent event) {
                    // STOP events caused by pausePlayback or releaseResources are filtered out by
                    // the stopping flag; the rest count as a possible natural end.
                    if (event.getType() == LineEvent.Type.STOP
                            && !stopping) {
                        // Natural end of the buffer (covers both single
                        // playback and loop completion).
                        onPlaybackEnd();
                    }
                }
            });
        }

        private void onPlaybackEnd() {
            synchronized (WavPlayer.this) {
                if (state != STARTED) {
                    return;
                }
                // A STOP before the last frame is ignored unless looping forever; for example,
                // with 1000 frames a stop at frame 500 is not reported, while one at frame 999 is.
                if (clip.getFramePosition() < clip.getFrameLength() - 1
                        && loopCount != -1) {
                    return;
                }
                // Rewinding under the lock lets a later start play from the beginning.
                clip.setFramePosition(0);
            }
            notifyEndOfMedia();
        }

        void applyVolume() {
            if (clip == null) {
                return;
            }
            try {
                FloatControl gain = (FloatControl) clip.getControl(
                        FloatControl.Type.MASTER_GAIN);
                float volume = getEffectiveVolume();
                // Linear volume is turned into decibels; example 0.5 gives 20 × log10(0.5) ≈ -6.02
                // dB, 1.0 gives 0 dB, and near-zero goes straight to the control's minimum.
                float db = volume <= 0.0001f
                        ? gain.getMinimum()
                        : (float) (20 * Math.log10(volume));
                // Clamped into the range the line reports, since setValue on a FloatControl
                // rejects values outside it.
                db = Math.max(gain.getMinimum(),
                        Math.min(gain.getMaximum(), db));
                gain.setValue(db);
            } catch (Exception ignore) {
                // No gain control on this line: level changes are ignored.
            }
        }

        void resumePlayback() {
            // Cleared before playback so the clip's next STOP is treated as a possible natural
            // end.
            stopping = false;
            applyVolume();
            // A clip left at its last frame is rewound, otherwise starting it would stop again at
            // once.
            if (clip.getFramePosition() >= clip.getFrameLength() - 1) {
                clip.setFramePosition(0);
            }
            if (loopCount == -1) {
                clip.loop(Clip.LOOP_CONTINUOUSLY);
            } else if (loopCount > 1) {
                // Clip.loop counts extra passes, so loopCount 3 becomes loop(2), giving three
                // plays in total.
                clip.loop(loopCount - 1);
            } else {
                // Counts of 1 and any negative value other than -1 play once.
                clip.start();
            }
        }

        void pausePlayback() {
            // Set before stopping so the resulting STOP event is not taken as end of media.
            stopping = true;
            clip.stop();
        }

        void releaseResources() {
            if (clip != null) {
                stopping = true;
                clip.close();
            }
        }

        public synchronized long setMediaTime(long now) {
            // Before prefetch there is no clip to seek, so 0 is reported.
            if (clip == null) {
                return 0;
            }
            // Negative requests are raised to 0 before being passed to the clip.
            clip.setMicrosecondPosition(Math.max(0, now));
            return clip.getMicrosecondPosition();
        }

        public synchronized long getMediaTime() {
            return clip == null
                    ? 0 : clip.getMicrosecondPosition();
        }

        public synchronized long getDuration() {
            // The duration is unknown until prefetch opens the clip.
            return clip == null
                    ? Player.TIME_UNKNOWN : clip.getMicrosecondLength();
        }
    }

    // ---- Silent player (degradation for unsupported formats) -----------------

    /**
     * Used for any media that is not MIDI, tone or WAV, or that fails to
     * load: it keeps the Player API contract (state machine, listener
     * events, end-of-media after one second) without producing sound.
     */
    static final class SilentPlayer extends BasePlayer {

        /**
         * Wall-clock milliseconds at the latest start; getMediaTime measures from here.
         */
        private long startTime;
        private Thread endTimer;

        SilentPlayer(String contentType, byte[] data) {
            // The data argument is ignored; nothing is decoded.
            super(contentType);
        }

        /**
         * Never throws, so the base class silent flag stays false and this class does its own
         * timing in resumePlayback.
         */
        void openResources() {
        }

        void applyVolume() {
        }

        void resumePlayback() {
            startTime = System.currentTimeMillis();
            // Infinite looping never reports an end, matching startSilentTimer in the base class.
            if (loopCount == -1) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    notifyEndOfMedia();
                }
            }, "silent-player");
            t.setDaemon(true);
            endTimer = t;
            t.start();
        }

        void pausePlayback() {
            // Interrupting the timer makes it return without END_OF_MEDIA; stop and close both
            // come here.
            if (endTimer != null) {
                endTimer.interrupt();
            }
        }

        void releaseResources() {
            pausePlayback();
        }

        public long setMediaTime(long now) {
            // Seeking has no effect; the reported position stays tied to the start time.
            return 0;
        }

        public long getMediaTime() {
            // Elapsed milliseconds converted to microseconds; for example 1500 ms after start
            // gives 1,500,000, and 0 whenever not playing.
            return state == Player.STARTED
                    ? (System.currentTimeMillis() - startTime) * 1000 : 0;
        }

        public long getDuration() {
            return Player.TIME_UNKNOWN;
        }
    }

    // ---- IMA ADPCM decoder ---------------------------------------------------

    /**
     * Opens WAV data through the system's stream readers; when they fail,
     * RIFF WAV files with IMA ADPCM (format 0x0011) are decoded to 16-bit
     * PCM here.
     */
    static final class AdpcmDecoder {

        static AudioInputStream openAudioStream(byte[] data)
                throws IOException, UnsupportedAudioFileException {
            try {
                // Data the system reads as PCM is returned unchanged.
                AudioInputStream in = AudioSystem.getAudioInputStream(
                        new ByteArrayInputStream(data));
                AudioFormat format = in.getFormat();
                if (format.getEncoding()
                        == AudioFormat.Encoding.PCM_SIGNED
                        || format.getEncoding()
                        == AudioFormat.Encoding.PCM_UNSIGNED) {
                    return in;
                }
                // Some other encoding the system knows: convert to 16-bit
                // PCM.
                return AudioSystem.getAudioInputStream(
                        new AudioFormat(format.getSampleRate(), 16,
                                format.getChannels(), true, false),
                        in);
            } catch (Exception e) {
                // Any failure, from reading or from conversion, falls back to the built-in
                // decoder; if that cannot handle the data either, the original exception is
                // rethrown.
                AudioInputStream adpcm = decodeImaAdpcm(data);
                if (adpcm != null) {
                    return adpcm;
                }
                throw e;
            }
        }

        /**
         * Step sizes indexed by the per-channel step index, which the decoder keeps within 0 to
         * 88.
         */
        private static final int[] stepTable = {
                7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25,
                28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88,
                97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
                279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724,
                796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
                1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
                4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
                9493, 10442, 11487, 12635, 13899, 15289, 16818,
                18500, 20350, 22385, 24623, 27086, 29794, 32767
        };

        /**
         * Step-index adjustment per 4-bit code; entries 8 to 15 repeat 0 to 7, so the sign bit
         * does not affect the adjustment.
         */
        private static final int[] indexTable = {
                -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
        };

        /**
         * Returns null rather than throwing when the data is not IMA ADPCM WAV, so the caller can
         * rethrow its own error.
         */
        static AudioInputStream decodeImaAdpcm(byte[] data) {
            ByteBuffer buffer = ByteBuffer.wrap(data)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF and WAVE tags are compared as little-endian 32-bit integers at offsets 0
            // and 8.
            if (data.length < 12
                    || buffer.getInt(0) != 0x46464952 // "RIFF"
                    || buffer.getInt(8) != 0x45564157) { // "WAVE"
                return null;
            }
            int formatTag = 0;
            int channels = 0;
            int sampleRate = 0;
            int blockAlign = 0;
            int dataOffset = -1;
            int dataSize = 0;
            int pos = 12;
            // Walks the RIFF chunks after the 12-byte header; each chunk has an 8-byte id and size
            // header.
            while (pos + 8 <= data.length) {
                int chunkId = buffer.getInt(pos);
                int size = buffer.getInt(pos + 4);
                // The fmt chunk's fields sit at fixed offsets from its body: format tag, channel
                // count, sample rate, then block alignment 12 bytes in.
                if (chunkId == 0x20746d66) {         // "fmt "
                    formatTag = buffer.getShort(pos + 8) & 0xffff;
                    channels = buffer.getShort(pos + 10) & 0xffff;
                    sampleRate = buffer.getInt(pos + 12);
                    blockAlign = buffer.getShort(pos + 20) & 0xffff;
                } else if (chunkId == 0x61746164) {  // "data"
                    dataOffset = pos + 8;
                    // The data size is cut to the bytes actually present, so a header claiming
                    // more than the file holds cannot push reads past the end.
                    dataSize = Math.min(size, data.length - dataOffset);
                    break;
                }
                // Chunks are padded to even length; for example a 17-byte chunk advances pos by 8
                // + 17 + 1 = 26.
                pos += 8 + size + (size & 1);
            }
            // Only mono or stereo IMA ADPCM with a data chunk, and blocks longer than their
            // per-channel headers, is decoded.
            if (formatTag != 0x0011 || channels < 1
                    || channels > 2 || dataOffset < 0
                    || blockAlign <= 4 * channels) {
                return null;
            }

            // IMA ADPCM: 4 bytes of header per channel, then 4 bytes (8
            // nibbles, 8 PCM samples) per channel in turn, channels
            // interleaved.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int dataEnd = dataOffset + dataSize;
            // Only whole blocks are decoded; a trailing partial block is dropped.
            for (int block = dataOffset;
                 block + blockAlign <= dataEnd;
                 block += blockAlign) {
                int[] predictor = new int[channels];
                int[] index = new int[channels];
                for (int ch = 0; ch < channels; ch++) {
                    // Each channel header holds a signed 16-bit starting sample and a step index
                    // byte, clamped into the table range; that starting sample is also the block's
                    // first output sample.
                    predictor[ch] = buffer.getShort(block + ch * 4);
                    index[ch] = Math.max(0, Math.min(88,
                            data[block + ch * 4 + 2]));
                    writeSample(out, predictor[ch]);
                }
                if (channels == 2) {
                    short[] leftSamples = new short[8];
                    short[] rightSamples = new short[8];
                    int bodyStart = block + 4 * 2;
                    // Stereo body bytes come in 8-byte groups, 4 for left then 4 for right, each
                    // byte giving two samples low nibble first; for example blockAlign 512 holds
                    // 63 groups, so 504 samples per channel plus the header sample.
                    for (int p = bodyStart; p + 4 * 2 <= block + blockAlign;
                         p += 4 * 2) {
                        for (int ch = 0; ch < 2; ch++) {
                            short[] dest = (ch == 0) ? leftSamples : rightSamples;
                            for (int s = 0; s < 4; s++) {
                                int b = data[p + ch * 4 + s] & 0xff;
                                predictor[ch] = decodeNibble(b & 0xf,
                                        predictor, index, ch);
                                dest[s * 2] = (short) predictor[ch];
                                predictor[ch] = decodeNibble(b >> 4,
                                        predictor, index, ch);
                                dest[s * 2 + 1] = (short) predictor[ch];
                            }
                        }
                        // Output is interleaved left, right per frame, as the 16-bit stereo
                        // AudioFormat below expects.
                        for (int i = 0; i < 8; i++) {
                            writeSample(out, leftSamples[i]);
                            writeSample(out, rightSamples[i]);
                        }
                    }
                } else {
                    // Mono blocks give two samples per byte after the 4-byte header; for example
                    // blockAlign 256 gives 1 + 252 × 2 = 505 samples.
                    for (int p = block + 4; p < block + blockAlign; p++) {
                        int b = data[p] & 0xff;
                        predictor[0] = decodeNibble(b & 0xf,
                                predictor, index, 0);
                        writeSample(out, predictor[0]);
                        predictor[0] = decodeNibble(b >> 4,
                                predictor, index, 0);
                        writeSample(out, predictor[0]);
                    }
                }
            }
            byte[] pcm = out.toByteArray();
            AudioFormat format = new AudioFormat(sampleRate, 16,
                    channels, true, false);
            // Frame count is the PCM byte count divided by 2 bytes per sample times the channel
            // count.
            return new AudioInputStream(
                    new ByteArrayInputStream(pcm), format,
                    pcm.length / (2L * channels));
        }

        private static int decodeNibble(int nibble, int[] predictor,
                                        int[] index, int ch) {
            int step = stepTable[index[ch]];
            // The difference builds up from fractions of the step; example step 7 with nibble 5
            // gives 0 + 1 + 7 = 8, and index 0 moves to 0 + 4 = 4.
            int diff = step >> 3;
            if ((nibble & 1) != 0) {
                diff += step >> 2;
            }
            if ((nibble & 2) != 0) {
                diff += step >> 1;
            }
            if ((nibble & 4) != 0) {
                diff += step;
            }
            if ((nibble & 8) != 0) {
                diff = -diff;
            }
            int result = predictor[ch] + diff;
            // The predicted sample is clamped to the signed 16-bit range, so large differences
            // cannot wrap around.
            result = Math.max(-32768, Math.min(32767, result));
            // The step index is updated after the sample is computed, so the new step applies to
            // the next nibble.
            index[ch] = Math.max(0,
                    Math.min(88, index[ch] + indexTable[nibble]));
            return result;
        }

        private static void writeSample(ByteArrayOutputStream out,
                                        int sample) {
            // Written little-endian, low byte first, matching the false big-endian flag of the
            // output format.
            out.write(sample & 0xff);
            out.write((sample >> 8) & 0xff);
        }
    }

    // ---- Tone-to-MIDI converter ----------------------------------------------

    /**
     * Converts the MIDP 2.0 {@link ToneControl} tone sequence format to a
     * minimal Standard MIDI File (type 0) so the standard MIDI engine can
     * play it.
     */
    static final class ToneConverter {

        static byte[] toMidi(byte[] tone) throws IOException {
            try {
                // 500 ticks per quarter note with no tempo event, so at MIDI's default 120 beats
                // per minute one tick is one millisecond.
                Sequence seq = new Sequence(Sequence.PPQ, 500);
                Track track = seq.createTrack();
                // General MIDI square-ish voice for the single tone channel.
                ShortMessage program = new ShortMessage(
                        ShortMessage.PROGRAM_CHANGE, 0, 80, 0);
                track.add(new MidiEvent(program, 0));

                int tempo = 30;     // TEMPO default
                int resolution = 64; // RESOLUTION default
                int i = 0;
                // Optional version token.
                if (tone.length >= 2 && (tone[0] & 0xff) == 0xfe) {
                    i = 2;
                }
                // Collect sequence bodies (labels) and find the main body.
                Map<Integer, int[]> bodies = new HashMap<Integer, int[]>();
                // Header tokens are read in pairs until a token that is not tempo, resolution or
                // block start marks the main body.
                while (i + 1 < tone.length) {
                    int token = tone[i] & 0xff;
                    if (token == 0xfd) { // TEMPO
                        tempo = tone[i + 1] & 0xff;
                        i += 2;
                    } else if (token == 0xfc) { // RESOLUTION
                        resolution = tone[i + 1] & 0xff;
                        i += 2;
                    } else if (token == 0xfb) { // block start
                        // The label is kept as a signed byte, matching the signed argument that
                        // renderTokens later looks up.
                        int label = tone[i + 1];
                        i += 2;
                        int start = i;
                        // The scan moves by two-byte pairs until a 0xfa pair with the same label;
                        // the body is stored as the half-open range before that marker.
                        while (i + 1 < tone.length
                                && !((tone[i] & 0xff) == 0xfa
                                && tone[i + 1] == label)) {
                            i += 2; // skip note-like pairs
                        }
                        bodies.put(label, new int[]{start, i});
                        i += 2; // skip the end marker
                    } else {
                        break; // start of the main body
                    }
                }

                // Ticks per unit of note length at this tempo and
                // resolution.
                double ticksPerUnit = 240000.0
                        / (Math.max(1, tempo) * 4.0
                        * Math.max(1, resolution));

                // Single-element arrays let the recursive renderTokens calls share and advance one
                // tick cursor and the current volume.
                long[] tick = {0};
                int[] volume = {100};
                renderTokens(tone, i, tone.length, bodies, track,
                        tick, volume, ticksPerUnit, 0);
                // End of track.
                MetaMessage end = new MetaMessage(
                        0x2F, new byte[0], 0);
                // The end-of-track event goes one tick past the last note's end, so the final
                // note-off is played before the end event.
                track.add(new MidiEvent(end, tick[0] + 1));

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Written as a type 0 file, then parsed again by MidiPlayer.
                MidiSystem.write(seq, 0, out);
                return out.toByteArray();
            } catch (InvalidMidiDataException e) {
                throw new IOException(e.toString());
            }
        }

        private static void renderTokens(byte[] tone, int from, int to,
                                         Map<Integer, int[]> bodies,
                                         Track track,
                                         long[] tick, int[] volume,
                                         double ticksPerUnit, int depth)
                throws InvalidMidiDataException {
            // Nesting is cut off below depth 9, so a body that plays itself renders a bounded
            // number of times instead of recursing without end.
            if (depth > 8) {
                return; // guard against self-referencing bodies
            }
            int i = from;
            while (i + 1 < to) {
                int token = tone[i] & 0xff;
                // The argument is read as a signed byte; note lengths are masked back to 0 to 255
                // where used.
                int arg = tone[i + 1];
                if (token == 0xf9) { // play a block
                    int[] body = bodies.get(arg);
                    // A block label with no recorded body is skipped without effect.
                    if (body != null) {
                        renderTokens(tone, body[0], body[1], bodies,
                                track, tick, volume, ticksPerUnit,
                                depth + 1);
                    }
                    i += 2;
                } else if (token == 0xf8) { // volume
                    // Values are clamped to 0 to 100; bytes of 128 and above read as negative and
                    // give 0.
                    volume[0] = Math.max(0, Math.min(100, arg));
                    i += 2;
                } else if (token == 0xf7) { // REPEAT
                    // A negative repeat count plays nothing; if fewer than 4 bytes remain, the
                    // note is skipped and i still advances by 4.
                    int times = arg;
                    if (i + 3 < to) {
                        for (int t = 0; t < times; t++) {
                            addNote(tone[i + 2], tone[i + 3] & 0xff,
                                    track, tick, volume,
                                    ticksPerUnit);
                        }
                    }
                    i += 4;
                } else if (token == 0xfb || token == 0xfa
                        || token == 0xfd || token == 0xfc) {
                    // Metadata inside a body: skip the parameter byte.
                    i += 2;
                } else {
                    // Regular note.
                    addNote(token, arg & 0xff, track, tick, volume,
                            ticksPerUnit);
                    i += 2;
                }
            }
        }

        private static void addNote(int note, int length, Track track,
                                    long[] tick, int[] volume,
                                    double ticksPerUnit)
                throws InvalidMidiDataException {
            // Every token lasts at least one tick; for example length 8 at 31.25 ticks per unit
            // gives 250 ticks.
            long ticks = Math.max(1, Math.round(length
                    * ticksPerUnit));
            if (note >= 0 && note <= 127) {
                // Example: volume 100 gives velocity 127, 50 gives 63, and 0 gives 1 so the
                // note-on is not read as a note-off.
                int vel = Math.max(1, 127 * volume[0] / 100);
                track.add(new MidiEvent(new ShortMessage(
                        ShortMessage.NOTE_ON, 0, note, vel), tick[0]));
                // The note-off is placed at the note's end tick, and the cursor then moves there
                // so the next note starts right after.
                track.add(new MidiEvent(new ShortMessage(
                        ShortMessage.NOTE_OFF, 0, note, 0),
                        tick[0] + ticks));
            }
            tick[0] += ticks;
        }
    }
}
