package com.zendetec.desktop

import com.zendetec.j2me.JarGame
import com.zendetec.j2me.MidpContext
import com.zendetec.perfectgba.emulator.CoreOptions
import java.awt.event.KeyEvent
import java.io.File
import java.util.concurrent.locks.LockSupport
import javax.microedition.lcdui.Display
import javax.microedition.midlet.MIDlet
import javax.microedition.rms.RecordStore

/**
 * J2ME backend for the desktop player. The "emulator" here is the MIDP runtime itself
 * ([MidpContext]): [runFrame] paces to the target frame rate and copies the game's framebuffer;
 * input is fed as MIDP key events.
 */
class J2meCore : Emulator {

    fun isFinished(): Boolean = core?.isFinished() == true
    fun getWidth(): Int = width
    fun getHeight(): Int = height
    fun getError(): String? = error

    @Volatile private var core: MidpContext? = null // @Volatile so runFrame reads it without being blocked
    // The opened game, kept apart from the launched [core] so a "Reset" can relaunch it.
    private var jarGame: JarGame? = null
    private var dataDir: File? = null
    private var keyState = 0
    private var lastFrameTime = 0L
    private var width = 240
    private var height = 320
    private var error: String? = null

    @Synchronized
    override fun open(rom: File, options: CoreOptions): Boolean {
        // Any previous game is torn down first so its core and record stores are released before a
        // new one starts.
        close()
        error = null
        val game = try {
            JarGame.open(rom)
        } catch (t: Throwable) {
            error = t.message ?: t.toString(); return false
        }
        // Without a configured data path, saves go beside the jar in a folder named after it with
        // "-data" appended.
        val data = options.dataPath ?: File(rom.parentFile, rom.nameWithoutExtension + "-data").path
        val dir = File(data)
        jarGame = game
        dataDir = dir
        // Canvas size from the user's preference, else the manifest's, else the common phone size.
        val size = JarGame.parseSize(options.screen) ?: game.screenSize ?: intArrayOf(240, 320)
        width = size[0]; height = size[1]
        // A failed launch is retried once; the error from the last attempt is the one kept.
        repeat(2) { attempt ->
            try {
                core = game.launch(width, height, dir)
                return true
            } catch (t: Throwable) {
                System.err.println("[J2ME] ${rom.name}: attempt ${attempt + 1} failed")
                t.printStackTrace()
                // Reports the innermost cause, since the launch failure tends to be wrapped; the
                // message is trimmed so a null message leaves no trailing colon-space.
                val cause = generateSequence(t) { it.cause }.last()
                error = "${cause.javaClass.simpleName}: ${cause.message ?: ""}".trim()
            }
        }
        return false
    }

    // Pace to the target frame rate, then copy the game's framebuffer.
    override fun runFrame(pixels: IntArray): Boolean {
        val context = core ?: return false
        val budget = 16_666_667L
        // Waits out whatever is left of the 16.67 ms budget since the last frame; a late frame
        // (negative wait) runs at once rather than catching up.
        val wait = lastFrameTime + budget - System.nanoTime()
        if (wait > 0) LockSupport.parkNanos(wait)
        lastFrameTime = System.nanoTime()
        // The copy holds the framebuffer's own lock so a half-drawn frame is not read; only the
        // shorter of the two lengths is copied, so a size mismatch never overflows either array.
        synchronized(context.pixels) { context.pixels.copyInto(pixels, 0, 0, minOf(pixels.size, context.pixels.size)) }
        return !context.isFinished()
    }

    // Send a MIDP key press or release for each bit of the mask that changed.
    override fun setKeys(mask: Int) {
        // Only bits that differ from the last mask raise events, so holding a key sends one press,
        // not one per frame.
        val changed = mask xor keyState
        keyState = mask
        if (changed == 0) return
        for (i in keyCodes.indices) {
            // Bit i maps to keyCodes[i]; bits at or above the table's size are ignored.
            if (changed and (1 shl i) != 0) Display.key(keyCodes[i], mask and (1 shl i) != 0, false)
        }
    }

    /** A physical keyboard key for [eventKey]: digits 0-9, `*` and `#` (Regular Keyboard), sent as the
     *  matching phone keypad code. */
    fun pressKey(eventKey: Int, pressed: Boolean): Boolean {
        val code = when (eventKey) {
            in KeyEvent.VK_0..KeyEvent.VK_9 -> '0'.code + (eventKey - KeyEvent.VK_0)
            in KeyEvent.VK_NUMPAD0..KeyEvent.VK_NUMPAD9 -> '0'.code + (eventKey - KeyEvent.VK_NUMPAD0)
            KeyEvent.VK_MULTIPLY -> '*'.code
            // Both '/' and '#' send '#', as the numpad has no '#' key.
            KeyEvent.VK_DIVIDE, KeyEvent.VK_NUMBER_SIGN -> '#'.code
            else -> return false
        }
        Display.key(code, pressed, false)
        return true
    }

    /** Whether the running app has a focused TextBox, so the Regular Keyboard should type into it. */
    fun wantsText(): Boolean = core != null && Display.wantsText()

    /** Type one character into the running app's open TextBox. */
    fun typeChar(character: Char) = Display.typed(character)

    // A release is always sent, so a tap whose press landed elsewhere is not left hanging. A press/drag
    // outside the canvas is dropped; coordinates are clamped to the canvas.
    fun sendPointer(kind: Int, x: Int, y: Int) {
        // Kind 2 passes even when outside the canvas, and the clamp puts it on the nearest edge
        // pixel, e.g. x = -5 becomes 0 and x = 300 on a 240-wide canvas becomes 239.
        if ((x in 0 until width && y in 0 until height) || kind == 2)
            Display.pointer(kind, x.coerceIn(0, width - 1), y.coerceIn(0, height - 1))
    }

    /** Apply the pause-menu audio level to MMAPI. */
    fun setAudioLevel(muted: Boolean, volume: Float) { core?.setSoundSettings(muted, volume) }

    /** Raise/lower MIDP visibility (pause/focus), for apps that react to hideNotify()/showNotify(). */
    fun setVisibility(isVisible: Boolean) = Display.visibility(isVisible)

    override fun drainAudio(samples: ShortArray): Int = 0
    override fun frameDurationNanos(): Long = 16_666_667L
    override fun audioSampleRate(): Int = 48000
    override fun saveState(): ByteArray? = null
    override fun loadState(state: ByteArray): Boolean = false
    override fun saveBattery(): ByteArray? = null
    /**
     * Every code is reported as not applied.
     */
    override fun setCheats(codes: List<String>): BooleanArray = BooleanArray(codes.size)

    @Synchronized
    override fun reset(): Boolean {
        val game = jarGame ?: return false
        val data = dataDir ?: return false
        releaseCore()
        // A failed relaunch leaves core null, so runFrame returns false until the game is opened
        // again; getError reports its cause.
        return try { core = game.launch(width, height, data); true } catch (t: Throwable) { error = t.message ?: t.toString(); false }
    }

    @Synchronized
    override fun close() {
        releaseCore()
        jarGame = null
        dataDir = null
    }

    private fun releaseCore() {
        // Clearing core before teardown makes runFrame and wantsText see no game while it is shut
        // down.
        val context = core ?: return
        core = null
        // destroyApp(true) is invoked reflectively, as it's protected in MIDlet, and only while the app
        // has not finished. It runs on its own thread, since apps may block in it.
        try {
            val runningMidlet = context.midlet
            if (runningMidlet != null && !context.isFinished()) {
                val destroyMethod = MIDlet::class.java.getDeclaredMethod("destroyApp", java.lang.Boolean.TYPE)
                destroyMethod.isAccessible = true
                val teardown = Thread({ runCatching { destroyMethod.invoke(runningMidlet, true) } }, "midlet-destroy").apply { isDaemon = true }
                teardown.start()
                teardown.join(1000) // never block the caller indefinitely
            }
        } catch (_: Throwable) {}
        // Shutdown and the store close run even if destroyApp failed or timed out, since its
        // errors are swallowed above.
        context.shutdown()
        // Close the record stores of the app's data directory.
        RecordStore.closeAll(context.storageDir)
    }

    companion object {
        const val STATE_SLOTS = 8

        // Canvas sizes a J2ME game runs at.
        val screenSizes = listOf(
            "128x128", "128x160", "132x176", "176x208", "176x220",
            "208x208", "240x320", "320x240", "352x416", "360x640",
        )

        // MIDP key codes, one per bit of the key mask: negative codes for the fire, soft and D-pad keys,
        // and the keypad's '0', '#' and '*'.
        private val keyCodes = intArrayOf(
            -5, '0'.code, -7, -6, -4, -3, -1, -2, '#'.code, '*'.code,
        )
    }
}
