/*
 * Wraps a native emulator core behind a single handle. The value 0 means no core is open. open
 * creates the handle, and close releases it. Every other call checks the handle first and returns
 * a fixed fallback when no core is open. All methods synchronize on the instance, so one thread
 * cannot close the core while another is running a frame or saving.
 */
package com.zendetec.perfectgba.emulator

import com.zendetec.desktop.Emulator
import com.zendetec.desktop.NativeLoader
import java.io.File

/**
 * Native GBA emulator core, addressed through an opaque native handle.
 */
class NativeEmulator : Emulator {
    private var handle = 0L

    /**
     * Only one core is open at a time. A new open first releases any previous core, so its native
     * handle is not lost when it is replaced.
     */
    @Synchronized
    override fun open(rom: File, options: CoreOptions): Boolean {
        close()
        handle = nativeOpen(
            rom.absolutePath,
            options.biosPath,
            options.skipBios,
            options.idleOptimization,
            options.saveType,
            options.patchPath,
            options.battery,
        )
        // A zero handle from the native side means the open failed, and the emulator then behaves
        // as closed.
        return handle != 0L
    }

    /**
     * With no core open, this returns false without touching pixels.
     */
    @Synchronized override fun runFrame(pixels: IntArray): Boolean = handle != 0L && nativeRunFrame(handle, pixels)
    @Synchronized override fun setKeys(mask: Int) { if (handle != 0L) nativeSetKeys(handle, mask) }
    @Synchronized override fun drainAudio(samples: ShortArray): Int =
        if (handle != 0L) nativeDrainAudio(handle, samples) else 0
    /**
     * The fallback is 16,000,000 ns when no core is open.
     */
    @Synchronized override fun frameDurationNanos(): Long =
        if (handle != 0L) nativeFrameDurationNanos(handle) else 16_000_000L
    /**
     * The fallback is 32,768 Hz when no core is open.
     */
    @Synchronized override fun audioSampleRate(): Int =
        if (handle != 0L) nativeAudioSampleRate(handle) else 32_768
    @Synchronized override fun saveState(): ByteArray? =
        if (handle != 0L) nativeSaveState(handle) else null
    @Synchronized override fun loadState(state: ByteArray): Boolean =
        handle != 0L && nativeLoadState(handle, state)
    @Synchronized override fun saveBattery(): ByteArray? =
        if (handle != 0L) nativeSaveBattery(handle) else null
    @Synchronized fun loadBattery(data: ByteArray): Boolean =
        handle != 0L && nativeLoadBattery(handle, data)
    @Synchronized override fun reset(): Boolean = handle != 0L && nativeReset(handle)
    @Synchronized fun validateCheat(code: String): Boolean =
        handle != 0L && nativeValidateCheat(handle, code)
    /**
     * The result always has one flag per code. If no core is open or the native call returns null,
     * every flag is false; for example, three codes give [false, false, false].
     */
    @Synchronized override fun setCheats(codes: List<String>): BooleanArray =
        if (handle != 0L) nativeSetCheats(handle, codes.toTypedArray()) ?: BooleanArray(codes.size)
        else BooleanArray(codes.size)
    /**
     * Resetting the handle to 0 lets close be called again without calling nativeClose a second
     * time on a released handle.
     */
    @Synchronized override fun close() {
        if (handle != 0L) nativeClose(handle)
        handle = 0L
    }

    private external fun nativeOpen(
        path: String, biosPath: String?, skipBios: Boolean, idleOptimization: String, saveType: String?, patchPath: String?, battery: ByteArray?,
    ): Long
    private external fun nativeRunFrame(handle: Long, pixels: IntArray): Boolean
    private external fun nativeSetKeys(handle: Long, keys: Int)
    private external fun nativeDrainAudio(handle: Long, samples: ShortArray): Int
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
        const val WIDTH = 240
        const val HEIGHT = 160

        // Bit indices for the setKeys mask
        const val KEY_A = 0
        const val KEY_B = 1
        const val KEY_SELECT = 2
        const val KEY_START = 3
        const val KEY_RIGHT = 4
        const val KEY_LEFT = 5
        const val KEY_UP = 6
        const val KEY_DOWN = 7
        const val KEY_R = 8
        const val KEY_L = 9

        // This runs when the companion is initialized, which loads the library before any external
        // method can be called.
        init {
            NativeLoader.loadNative("perfect_gba")
        }
    }
}
