/*
 * Turns a single frequency and duration, or packed bit-level ringtone data, into a ToneControl
 * byte sequence: a version, tempo and resolution header followed by note and length byte pairs.
 * BitReader reads the packed data most significant bit first. parseSequence skips the header
 * commands, collects each track's notes with the octave current at that point, appends each track
 * repeatedly and then writes all notes. convertToSequence turns any RuntimeException from
 * malformed or short data into a short silence.
 */
package com.zendetec.j2me;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.ToneControl;

/** Builds tone sequences from tones and packed ringtone data */
public final class ToneSequenceConverter {
    /** Build a one-note tone sequence from a frequency and a duration */
    public static byte[] buildToneSequence(int frequencyHz, long durationMs) {
        int midi;
        if (frequencyHz > 0) {
            // MIDI note from frequency, where 69 is 440 Hz and each doubling adds 12. For example,
            // 880 Hz gives 81, and 262 Hz rounds to 60. Zero or negative frequencies become
            // silence.
            midi = (int) Math.round(69 + 12 * Math.log(frequencyHz / 440.0) / Math.log(2.0));
        } else {
            midi = ToneControl.SILENCE;
        }
        // Clamped to -1..127 to fit the note byte. ToneControl.SILENCE is -1, so the lower bound
        // keeps it.
        midi = Math.max(-1, Math.min(127, midi));

        // With tempo 30 (120 beats per minute) and resolution 64, one unit is 31.25 ms. So 1000 ms
        // gives 32, and anything under 62 ms is clamped to 1.
        int noteLength = (int) Math.max(1, Math.min(127, durationMs / 31));
        return new byte[] {
            // version
            ToneControl.VERSION, 0x01,
            // tempo
            ToneControl.TEMPO, 30,
            // resolution
            ToneControl.RESOLUTION, 64,
            // play a note
            (byte) midi, (byte) noteLength
        };
    }

    /**
     * Convert packed ringtone data to a tone sequence, or a short silence if it can't be read.
     */
    public static byte[] convertToSequence(byte[] sequence) {
        try {
            return parseSequence(sequence);
        } catch (RuntimeException err) {
            // The fallback is 100 ms of silence, which buildToneSequence writes as SILENCE with
            // length 3.
            return buildToneSequence(0, 100);
        }
    }

    private static final class BitReader {
        private final byte[] data;
        private int bitPosition;

        BitReader(byte[] data) {
            this.data = data;
        }

        /**
         * Reads count bits, most significant first, from the running position and returns them
         * unsigned. For example, 3 bits of 0xA0 give 5. Reading past the end throws
         * ArrayIndexOutOfBoundsException, which convertToSequence catches.
         */
        int readBits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                int bit = data[bitPosition >> 3];
                bit >>>= 7 - (bitPosition & 7);
                bit &= 1;
                value = (value << 1) | bit;
                bitPosition++;
            }
            return value;
        }
    }

    private static final int[] pitchTable = new int[] {
        25, 28, 31, 35, 40, 45, 50, 56,
        63, 70, 80, 90, 100, 112, 125, 140,
        160, 180, 200, 225, 250, 285, 320, 355,
        400, 450, 500, 565, 635, 715, 800, 900
    };

    private static byte[] parseSequence(byte[] sequence) {
        BitReader data = new BitReader(sequence);

        // skip the header commands
        int headers = data.readBits(8);
        for (int i = 0; i < headers; i++) {
            // Each header command is 7 bits plus 1 ignored bit. Command 29 stops the loop early.
            int event = data.readBits(7);
            data.readBits(1);

            if (event == 29) {
                // end
                break;
            }
        }

        int volumeEvent = data.readBits(3);
        // When this 3-bit field is 1, a 4-bit byte count follows and that many bytes are skipped.
        // For example, 2 skips 16 bits.
        if (volumeEvent == 1) {
            // skip a length-prefixed block
            int volumeBits = data.readBits(4);
            volumeBits *= 8;
            data.readBits(volumeBits);
        }

        int totalTracks = data.readBits(8);

        // write the tone sequence
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // These are declared outside the track loop, so octave and pitchStandard carry over from
        // one track into the next.
        int pitchStandard = 63;
        int octave = 1;
        int transpose = 0;

        output.write(ToneControl.VERSION);
        output.write(0x01);

        List<int[]> events = new ArrayList<>();

        for (int t = 0; t < totalTracks; t++) {
            data.readBits(3);
            data.readBits(2);

            // The track is appended repeats + 1 times below, so 0 plays it once.
            int repeats = data.readBits(4);
            int nEvents = data.readBits(8);
            List<int[]> track = new ArrayList<>();

            for (int e = 0; e < nEvents; e++) {
                int eventType = data.readBits(3);
                if (eventType == 1) {
                    // play a note
                    int note = data.readBits(4);
                    int duration = data.readBits(3);
                    int volume = data.readBits(2);
                    // Each note stores the octave that was current when it was read, so later
                    // octave events affect only later notes.
                    track.add(new int[] { note, duration, volume, octave, transpose });
                } else if (eventType == 2) {
                    octave = data.readBits(2);
                } else if (eventType == 3) {
                    transpose = data.readBits(2);
                } else if (eventType == 4) {
                    // A 5-bit index always falls inside the 32-entry table.
                    pitchStandard = pitchTable[data.readBits(5)];
                } else if (eventType == 5) {
                    data.readBits(4);
                } else {
                    // end of track
                    break;
                }
            }

            // For example, repeats 2 appends the track three times.
            for (int i = 0; i <= Math.min(repeats, 15); i++) {
                events.addAll(track);
            }
        }

        // tempo
        output.write(ToneControl.TEMPO);
        // The last pitchStandard read, divided by 4 and clamped to 5..127, becomes the tempo. The
        // default 63 gives 15.
        output.write(Math.max(5, Math.min(127, pitchStandard / 4)));

        // resolution
        output.write(ToneControl.RESOLUTION);
        output.write(64);

        for (int[] event : events) {
            // Duration code d gives 64 >> d units. For example, 0 gives 64, 3 gives 8, and 5 or
            // more gives 2.
            int noteLength = 64 >> Math.min(5, event[1]);
            // The 2-bit field scales the length: 1 by 3/2, 2 by 7/4 and 3 by 2/3. For example, 8
            // becomes 12, 14 or 5.
            if (event[2] == 1) {
                noteLength = (noteLength * 3) / 2;
            } else if (event[2] == 2) {
                noteLength = (noteLength * 7) / 4;
            } else if (event[2] == 3) {
                noteLength = (noteLength * 2) / 3;
            }
            // Clamped to 1..127. For example, 64*7/4 = 112 fits.
            noteLength = Math.max(1, Math.min(127, noteLength));

            // Note 0 is silence. Notes 1..15 count up from MIDI 48 + 12*octave, so in octave 1,
            // note 1 is 60 and note 13 is 72.
            int midi = event[0] == 0 ? ToneControl.SILENCE : (48 + 12 * event[3] +
                (event[0] - 1));
            output.write(midi);
            output.write(noteLength);
        }
        return output.toByteArray();
    }
}
