/*
 * Wraps a native NES core behind the Emulator interface through one native handle that open sets
 * and close clears. Every public method is synchronized on the instance, so calls from a frame
 * loop and from other threads run one at a time against the same handle. Most methods test for a
 * zero handle first and, while closed, return a fallback such as false, null, zero, default timing
 * or an all-false array instead of calling native code.
 */
package com.zendetec.perfect8bit.emulator

import com.zendetec.desktop.Emulator
import com.zendetec.desktop.NativeLoader
import com.zendetec.perfectgba.emulator.CoreOptions
import java.io.File

/**
 * JNI bridge to the native NES core (perfect_nes), implementing the shared
 * [Emulator] interface.
 */
class NativeEmulator : Emulator {
    /**
     * Zero means no core is open; the guarded methods treat it as closed.
     */
    private var handle: Long = 0L

    @Synchronized
    override fun open(rom: File, options: CoreOptions): Boolean {
        // Closing first frees any core already open, so reopening does not keep the previous
        // handle; if nativeOpen then returns zero the emulator stays closed.
        close()
        // The model is upper-cased and kept only if listed in REGIONS: "pal" becomes "PAL", while
        // "Japan" or a null model gives null.
        val region = options.model?.uppercase()?.takeIf { it in REGIONS }
        handle = nativeOpen(
            romPath = rom.absolutePath,
            patchPath = options.patchPath,
            battery = options.battery,
            region = region,
            ntscFilter = options.ntscFilter,
        )
        // A zero handle from native code means opening failed.
        return handle != 0L
    }

    @Synchronized
    override fun runFrame(pixels: IntArray): Boolean =
        handle != 0L && nativeRunFrame(handle, pixels)

    // The mask is sent for port 0.
    @Synchronized
    override fun setKeys(mask: Int) {
        if (handle != 0L) nativeSetKeys(handle, 0, mask)
    }

    @Synchronized
    override fun drainAudio(samples: ShortArray): Int =
        if (handle != 0L) nativeDrainAudio(handle, samples) else 0

    /**
     * While closed this reports a default duration of about 16.64 ms per frame.
     */
    @Synchronized
    override fun frameDurationNanos(): Long =
        if (handle != 0L) nativeFrameDurationNanos(handle) else 16_639_267L

    @Synchronized
    override fun audioSampleRate(): Int =
        if (handle != 0L) nativeAudioSampleRate(handle) else 48_000

    @Synchronized
    override fun saveState(): ByteArray? =
        if (handle != 0L) nativeSaveState(handle) else null

    @Synchronized
    override fun loadState(state: ByteArray): Boolean =
        handle != 0L && nativeLoadState(handle, state)

    @Synchronized
    override fun saveBattery(): ByteArray? =
        if (handle != 0L) nativeSaveBattery(handle) else null

    @Synchronized
    fun loadBattery(data: ByteArray): Boolean =
        handle != 0L && nativeLoadBattery(handle, data)

    @Synchronized
    override fun reset(): Boolean =
        handle != 0L && nativeReset(handle)

    /**
     * The handle goes to native code without a zero test, so the result with no core open depends
     * on native code.
     */
    @Synchronized
    fun validateCheat(code: String): Boolean = nativeValidateCheat(handle, code)

    @Synchronized
    override fun setCheats(codes: List<String>): BooleanArray {
        // With no core open each code counts as not applied: three codes give [false, false,
        // false].
        if (handle == 0L) return BooleanArray(codes.size)
        // A null native result maps to the same all-false array sized to the input list.
        return nativeSetCheats(handle, codes.toTypedArray()) ?: BooleanArray(codes.size)
    }

    @Synchronized
    override fun close() {
        // Setting the handle to zero after native close makes a second close or any later guarded
        // call a no-op.
        if (handle != 0L) nativeClose(handle)
        handle = 0L
    }

    private external fun nativeOpen(
        romPath: String,
        patchPath: String?,
        battery: ByteArray?,
        region: String?,
        ntscFilter: Boolean,
    ): Long
    private external fun nativeRunFrame(handle: Long, pixels: IntArray): Boolean
    private external fun nativeSetKeys(handle: Long, port: Int, mask: Int)
    private external fun nativeDrainAudio(handle: Long, samples: ShortArray): Int
    private external fun nativeSetAudioRatio(handle: Long, ratio: Float)
    private external fun nativeFrameDurationNanos(handle: Long): Long
    private external fun nativeAudioSampleRate(handle: Long): Int
    private external fun nativeSaveState(handle: Long): ByteArray?
    private external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    private external fun nativeSaveBattery(handle: Long): ByteArray?
    private external fun nativeLoadBattery(handle: Long, data: ByteArray): Boolean
    private external fun nativeReset(handle: Long): Boolean
    private external fun nativeValidateCheat(handle: Long, code: String): Boolean
    private external fun nativeSetCheats(handle: Long, codes: Array<String>): BooleanArray?
    private external fun nativeClose(handle: Long)

    companion object {
        // One frame is 256 by 240, which is 61,440 pixels.
        const val WIDTH = 256
        const val HEIGHT = 240

        // Regions accepted by open; any other model is passed on as null.
        private val REGIONS = setOf("NTSC", "PAL", "DENDY")

        init {
            // Loads the perfect_nes native library.
            NativeLoader.loadNative("perfect_nes")
        }
    }
}
