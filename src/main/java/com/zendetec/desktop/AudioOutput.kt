/*
 * Plays interleaved 16-bit stereo samples through a Java Sound line, writing them as little-endian
 * bytes. When the line only opened at another rate, it resamples them by linear interpolation.
 * write starts the line when needed and carries a fractional cursor and the last frame from one
 * call to the next, so consecutive chunks join up. pause stops the line, and the next write starts
 * it again.
 */
package com.zendetec.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

class AudioOutput private constructor(
    private val line: SourceDataLine,
    private val inputRate: Int
) {
    /**
     * Either the input rate or 48000, depending on which format open managed to open.
     */
    private val outputRate = line.format.sampleRate.toInt()
    private var buffer = ByteArray(16_384)
    /**
     * Position in input frames where the next output frame falls; it is rebased after each write
     * so it counts from the start of the next chunk.
     */
    private var resampleCursor = 0.0
    private var lastLeft = 0
    private var lastRight = 0

    fun write(samples: ShortArray, count: Int) {
        if (!line.isRunning) {
            line.start()
        }

        val inputFrames = count / 2
        var size = 0

        if (outputRate == inputRate) {
            ensureCapacity(count * 2)
            for (index in 0 until count) {
                val sample = samples[index]
                buffer[size++] = sample.toByte()
                buffer[size++] = (sample.toInt() shr 8).toByte()
            }
        } else {
            // With input 24000 and output 48000 the step is 0.5, so 100 input frames give output
            // at 0, 0.5 ... 99.5, which is 200 frames; the cursor ends at 100 and is rebased to 0.
            val step = inputRate.toDouble() / outputRate.toDouble()
            ensureCapacity((inputFrames / step + 2.0).toInt() * 4)
            while (resampleCursor < inputFrames) {
                val index = resampleCursor.toInt()
                val fraction = resampleCursor - index
                // Interpolates between the frame before index and index itself; at index 0 the
                // earlier frame is the last one of the previous chunk.
                val leftPrevious = if (index == 0) lastLeft else samples[(index - 1) * 2].toInt()
                val rightPrevious = if (index == 0) lastRight else samples[(index - 1) * 2 + 1].toInt()
                val leftCurrent = samples[index * 2].toInt()
                val rightCurrent = samples[index * 2 + 1].toInt()
                val left = (leftPrevious + (leftCurrent - leftPrevious) * fraction).toInt()
                val right = (rightPrevious + (rightCurrent - rightPrevious) * fraction).toInt()

                buffer[size++] = left.toByte()
                buffer[size++] = (left shr 8).toByte()
                buffer[size++] = right.toByte()
                buffer[size++] = (right shr 8).toByte()
                resampleCursor += step
            }
            resampleCursor -= inputFrames.toDouble()
            lastLeft = samples[(inputFrames - 1) * 2].toInt()
            lastRight = samples[(inputFrames - 1) * 2 + 1].toInt()
        }

        line.write(buffer, 0, size)
    }

    fun pause() {
        if (line.isRunning) {
            line.stop()
        }
    }

    fun close() {
        runCatching {
            line.stop()
            line.close()
        }
    }

    /**
     * Allocates a new array without copying, because write refills the buffer from offset 0 on
     * every call.
     */
    private fun ensureCapacity(size: Int) {
        if (buffer.size < size) {
            buffer = ByteArray(size)
        }
    }

    companion object {
        fun open(inputRate: Int): AudioOutput? {
            // Tries the caller's rate first, then 48000; a format that fails to open is skipped,
            // and null means neither worked.
            for (sampleRate in listOf(inputRate, 48_000)) {
                val format = AudioFormat(
                    sampleRate.toFloat(),
                    16,
                    2,
                    true,
                    false
                )
                val line = runCatching {
                    AudioSystem.getSourceDataLine(format).also { dataLine ->
                        val bufferSize = sampleRate * 4 * 70 / 1000
                        dataLine.open(format, bufferSize)
                    }
                }.getOrNull() ?: continue
                return AudioOutput(line, inputRate)
            }
            return null
        }
    }
}
