/*
 * Wraps a GB/GBC core that lives in native code and is reached only through the Long handle that
 * nativeOpen returns, where 0 means no core is open. Every public method is synchronized on the
 * instance, so a handle check and the native call that follows it cannot interleave with open or
 * close on another thread. Each call passes the handle on only when it is non-zero, and otherwise
 * returns a fixed fallback: false, 0, null, a default timing value or an all-false array. Closing
 * frees the native core and zeroes the handle. After that, later calls do nothing native until
 * open succeeds again.
 */
package com.zendetec.perfectgbc.emulator

import com.zendetec.desktop.Emulator
import com.zendetec.desktop.NativeLoader
import com.zendetec.perfectgba.emulator.CoreOptions
import java.io.File

/**
 * Native GB/GBC emulator core, addressed through an opaque native handle.
 */
class NativeEmulator : Emulator {
    /**
     * Zero stands for no open core, and every member checks it before touching native code.
     */
    private var handle = 0L

    @Synchronized
    override fun open(rom: File, options: CoreOptions): Boolean {
        // Frees any core from an earlier open, so a reopen does not keep two native cores alive;
        // if nativeOpen then returns 0, the emulator stays closed.
        close()
        handle = nativeOpen(
            rom.absolutePath,
            options.biosPath,
            options.skipBios,
            options.model,
            options.gbcColors,
            options.palette,
            options.patchPath,
            options.battery,
        )
        return handle != 0L
    }

    @Synchronized override fun runFrame(pixels: IntArray): Boolean = handle != 0L && nativeRunFrame(handle, pixels)
    @Synchronized override fun setKeys(mask: Int) { if (handle != 0L) nativeSetKeys(handle, mask) }
    @Synchronized override fun drainAudio(samples: ShortArray): Int =
        if (handle != 0L) nativeDrainAudio(handle, samples) else 0
    /**
     * With no core open, these return fixed defaults rather than calling native code.
     */
    @Synchronized override fun frameDurationNanos(): Long =
        if (handle != 0L) nativeFrameDurationNanos(handle) else 16_742_706L
    @Synchronized override fun audioSampleRate(): Int =
        if (handle != 0L) nativeAudioSampleRate(handle) else 32_768
    @Synchronized override fun saveState(): ByteArray? =
        if (handle != 0L) nativeSaveState(handle) else null
    @Synchronized override fun loadState(state: ByteArray): Boolean =
        handle != 0L && nativeLoadState(handle, state)
    @Synchronized override fun saveBattery(): ByteArray? =
        if (handle != 0L) nativeSaveBattery(handle) else null
    @Synchronized override fun reset(): Boolean = handle != 0L && nativeReset(handle)
    /**
     * Yields one flag per code; when there is no core, or the native side returns null, the result
     * is an all-false array as long as codes, e.g. three codes give three falses.
     */
    @Synchronized override fun setCheats(codes: List<String>): BooleanArray =
        if (handle != 0L) nativeSetCheats(handle, codes.toTypedArray()) ?: BooleanArray(codes.size)
        else BooleanArray(codes.size)
    /**
     * Can be called any number of times: once the handle is 0, nativeClose is not reached again.
     */
    @Synchronized override fun close() {
        if (handle != 0L) nativeClose(handle)
        handle = 0L
    }

    private external fun nativeOpen(
        path: String, biosPath: String?, skipBios: Boolean, model: String?, gbcColors: Boolean, palette: IntArray?,
        patchPath: String?, battery: ByteArray?,
    ): Long
    private external fun nativeRunFrame(handle: Long, pixels: IntArray): Boolean
    private external fun nativeSetKeys(handle: Long, keys: Int)
    private external fun nativeDrainAudio(handle: Long, samples: ShortArray): Int
    private external fun nativeFrameDurationNanos(handle: Long): Long
    private external fun nativeAudioSampleRate(handle: Long): Int
    private external fun nativeSaveState(handle: Long): ByteArray?
    private external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    private external fun nativeSaveBattery(handle: Long): ByteArray?
    private external fun nativeReset(handle: Long): Boolean
    private external fun nativeSetCheats(handle: Long, codes: Array<String>): BooleanArray?
    private external fun nativeClose(handle: Long)

    companion object {
        // Pixel buffers passed to runFrame are sized from these, 160 * 144 = 23,040 entries.
        const val WIDTH = 160
        const val HEIGHT = 144

        // The four shades (lightest first, ARGB) a monochrome game is shown in.
        val DMG_PALETTE = intArrayOf(0xFFE0F8D0.toInt(), 0xFF88C070.toInt(), 0xFF346856.toInt(), 0xFF081820.toInt())

        // Runs when the class is initialized, so the library is loaded before any instance can
        // make a native call.
        init {
            NativeLoader.loadNative("perfect_gbc")
        }
    }
}
