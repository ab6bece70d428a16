/*
 * Polls game controllers on a background thread and turns their raw state into PadButton press and
 * release callbacks. start chooses one path by OS: on Windows one thread calls XInputGetState for
 * pads 0 to 3, and on Linux a scanner thread starts one reader thread per readable jsN node. Both
 * paths map their raw data to a PadButton set per device id and pass it to updateButtons, which
 * merges all devices and reports only differences. A status string, a pad name or null, reaches
 * the status listener only when it changes.
 */
package com.zendetec.desktop

import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

/**
 * Gamepad polling: XInput on Windows, the Linux joystick devices
 * (/dev/input/js*) on Linux. Callbacks fire from a background thread;
 * consumers must marshal to the UI thread themselves.
 */
class GamepadPoller(private val onButton: (PadButton, Boolean) -> Unit) {

    /**
     * orEmpty covers a missing property; an unrecognised OS leaves isSupported false, so start
     * does nothing.
     */
    private val osName = System.getProperty("os.name").orEmpty().lowercase()
    val isSupported = "win" in osName || "linux" in osName

    private var statusListener: (String?) -> Unit = {}

    fun setStatusListener(listener: (String?) -> Unit) {
        statusListener = listener
    }

    fun start() {
        // The running check stops a second call from starting another poller; running is set
        // before the thread starts, so its loop sees true.
        if (!isSupported || running) return
        running = true
        val thread = if ("win" in osName) Thread({ pollXInput() }, "perfect-gamepad")
        else Thread({ pollDevices() }, "perfect-gamepad")
        thread.isDaemon = true
        thread.start()
    }

    // Pressed buttons of all pads are merged; only changes are reported to onButton.
    private val buttonsByDevice = HashMap<Int, Set<PadButton>>()
    private var pressedButtons: Set<PadButton> = emptySet()

    /**
     * Synchronized because each Linux device has its own reader thread. Example: pad 0 holds {A}
     * and pad 100 holds {A, B}; when pad 100 drops to {A}, only B is reported released. Releases
     * are sent before presses.
     */
    @Synchronized private fun updateButtons(deviceId: Int, buttons: Set<PadButton>) {
        // An empty set removes the device's entry, so a disconnected pad stops counting toward the
        // merged set.
        if (buttons.isEmpty()) buttonsByDevice.remove(deviceId) else buttonsByDevice[deviceId] = buttons
        val now = buttonsByDevice.values.flatten().toSet()
        if (now == pressedButtons) return
        val before = pressedButtons
        pressedButtons = now
        for (button in before - now) onButton(button, false)
        for (button in now - before) onButton(button, true)
    }

    @Volatile private var running = false
    @Volatile private var status: String? = null

    private fun updateStatus(name: String?) {
        if (status == name) return
        status = name
        statusListener(name)
    }

    // ---- XInput (Windows) ----

    private fun pollXInput() {
        // Takes the first DLL name that loads and exports XInputGetState; if none does, the thread
        // ends and status stays null.
        val getState = listOf("xinput1_4", "xinput1_3", "xinput9_1_0").firstNotNullOfOrNull {
            runCatching { NativeLibrary.getInstance(it).getFunction("XInputGetState") }.getOrNull()
        } ?: run {
            System.err.println("[Gamepad] XInput not found")
            return
        }
        // One buffer is reused for every call; the button word is read at offset 4, the triggers
        // at bytes 6 and 7, and the left stick at shorts 8 and 10.
        val state = Memory(16)
        val connected = BooleanArray(4)
        val nextRetry = LongArray(4)
        while (running) {
            val now = System.currentTimeMillis()
            for (pad in 0 until 4) {
                // Connected pads are read on every pass; a pad that failed is probed again only
                // after its 2000 ms backoff.
                if (connected[pad] || now >= nextRetry[pad]) {
                    val result = runCatching { getState.invokeInt(arrayOf(pad, state)) }.getOrDefault(-1)
                    if (result == 0) {
                        connected[pad] = true
                        val buttons = state.getShort(4).toInt() and 0xFFFF
                        updateButtons(pad, mapXInputState(
                            buttons, state.getByte(6).toInt() and 0xFF, state.getByte(7).toInt() and 0xFF,
                            state.getShort(8).toInt(), state.getShort(10).toInt(),
                        ))
                    } else {
                        // Losing a pad sends releases for whatever it held before it is marked
                        // disconnected.
                        if (connected[pad]) updateButtons(pad, emptySet())
                        connected[pad] = false
                        nextRetry[pad] = now + 2000
                    }
                }
            }
            val firstConnected = connected.indexOfFirst { it }
            // Status names the lowest-numbered connected pad, counting from 1, so pad 0 shows as
            // XInput 1.
            updateStatus(if (firstConnected >= 0) "Xbox / XInput ${firstConnected + 1}" else null)
            Thread.sleep(if (firstConnected >= 0) 8L else 500L)
        }
    }

    // XInput button bits, triggers and left stick mapped to pad buttons.
    private fun mapXInputState(buttons: Int, lt: Int, rt: Int, lx: Int, ly: Int): Set<PadButton> {
        val pressed = HashSet<PadButton>()
        fun on(bit: Int, button: PadButton) {
            if (buttons and bit != 0) pressed.add(button)
        }

        on(0x0001, PadButton.DPAD_UP)
        on(0x0002, PadButton.DPAD_DOWN)
        on(0x0004, PadButton.DPAD_LEFT)
        on(0x0008, PadButton.DPAD_RIGHT)
        on(0x0010, PadButton.START)
        on(0x0020, PadButton.BACK)
        on(0x0040, PadButton.L3)
        on(0x0080, PadButton.R3)
        on(0x0100, PadButton.LB)
        on(0x0200, PadButton.RB)
        on(0x1000, PadButton.A)
        on(0x2000, PadButton.B)
        on(0x4000, PadButton.X)
        on(0x8000, PadButton.Y)

        if (lt > 30) pressed.add(PadButton.LT)
        if (rt > 30) pressed.add(PadButton.RT)
        // Y is negated so that up is negative, matching the sense of the Linux axis passed in
        // mapEvdevState.
        addSticks(pressed, lx, -ly)
        return pressed
    }

    private fun addSticks(pressed: MutableSet<PadButton>, x: Int, y: Int) {
        val deadzone = 7849
        // An axis counts only past the deadzone and when it is more than half the other axis.
        // Example: x = 20000 and y = -15000 gives STICK_RIGHT (40000 > 15000) and STICK_UP (30000
        // > 20000).
        if (abs(x) > deadzone && abs(x) * 2 > abs(y)) pressed.add(if (x < 0) PadButton.STICK_LEFT else PadButton.STICK_RIGHT)
        if (abs(y) > deadzone && abs(y) * 2 > abs(x)) pressed.add(if (y < 0) PadButton.STICK_UP else PadButton.STICK_DOWN)
    }

    // ---- Linux /dev/input/js* ----

    private fun pollDevices() {
        while (running) {
            val nodes = File("/dev/input").listFiles { node -> node.name.matches(Regex("js\\d+")) }.orEmpty()
            for (node in nodes) {
                synchronized(deviceThreads) {
                    // Skips nodes that already have a reader or can't be read; a node freed when
                    // its reader exits is picked up on a later scan.
                    if (node.path in deviceThreads || !node.canRead()) return@synchronized
                    val thread = Thread({ readDevice(node) }, "perfect-gamepad-${node.name}")
                    thread.isDaemon = true
                    deviceThreads[node.path] = thread
                    thread.start()
                }
            }
            Thread.sleep(2000)
        }
    }

    private val deviceThreads = HashMap<String, Thread>()
    private val deviceNames = LinkedHashMap<String, String>()

    private fun readDevice(node: File) {
        // Linux ids start at 100: js0 gives 100, js3 gives 103, and an unparsable suffix falls
        // back to 100.
        val deviceId = 100 + (node.name.removePrefix("js").toIntOrNull() ?: 0)
        val name = runCatching { File("/sys/class/input/${node.name}/device/name").readText().trim() }
            .getOrNull() ?: node.name
        synchronized(deviceThreads) {
            deviceNames[node.path] = name
            // deviceNames keeps insertion order, so status shows the earliest opened pad that is
            // still present.
            updateStatus(deviceNames.values.first())
        }
        val rawButtons = HashSet<Int>()
        val axes = IntArray(8).apply { this[2] = -32767; this[5] = -32767 } // triggers at rest until the pad reports them
        try {
            DataInputStream(FileInputStream(node)).use { stream ->
                val event = ByteArray(8)
                while (running) {
                    // readFully blocks until a whole 8-byte event arrives; at end of stream it
                    // throws EOFException, which ends the reader quietly.
                    stream.readFully(event)
                    val value = (event[4].toInt() and 0xFF) or (event[5].toInt() shl 8) // little-endian i16
                    val type = event[6].toInt() and 0x7F // bit 7 = JS_EVENT_INIT (replayed initial state)
                    val number = event[7].toInt() and 0xFF
                    when (type) {
                        0x01 -> if (value != 0) rawButtons.add(number) else rawButtons.remove(number)
                        0x02 -> if (number < axes.size) axes[number] = value
                    }
                    // The full state is remapped after every event; updateButtons discards results
                    // that did not change.
                    updateButtons(deviceId, mapEvdevState(rawButtons, axes))
                }
            }
        } catch (_: EOFException) {
        } catch (e: Exception) {
            System.err.println("[Gamepad] ${node.name}: $e")
        } finally {
            // On any exit, the device's buttons are released and its entries removed, so status
            // moves to the next pad or to null.
            updateButtons(deviceId, emptySet())
            synchronized(deviceThreads) {
                deviceThreads.remove(node.path)
                deviceNames.remove(node.path)
                updateStatus(deviceNames.values.firstOrNull())
            }
        }
    }

    private fun mapEvdevState(rawButtons: Set<Int>, axes: IntArray): Set<PadButton> {
        val pressed = HashSet<PadButton>()
        val buttonMap = listOf(
            PadButton.A, PadButton.B, PadButton.X, PadButton.Y, // BTN_SOUTH, EAST, NORTH, WEST
            PadButton.LB, PadButton.RB, // L1, R1
            PadButton.BACK, PadButton.START, null, // SELECT, START, MODE
            PadButton.L3, PadButton.R3, // BTN_THUMBL, BTN_THUMBR
        )
        // The index is the joystick button number; number 8 maps to null, and numbers past the
        // list are ignored.
        for (raw in rawButtons) buttonMap.getOrNull(raw)?.let { pressed.add(it) }

        addSticks(pressed, axes[0], axes[1]) // ABS_X, ABS_Y
        // Analog triggers.
        if (axes[2] > -25087) pressed.add(PadButton.LT) // ABS_Z
        if (axes[5] > -25087) pressed.add(PadButton.RT) // ABS_RZ
        // Digital D-pad surfaced as hat axes on some pads.
        if (axes[6] < -16000) pressed.add(PadButton.DPAD_LEFT) // ABS_HAT0X
        if (axes[6] > 16000) pressed.add(PadButton.DPAD_RIGHT)
        if (axes[7] < -16000) pressed.add(PadButton.DPAD_UP) // ABS_HAT0Y
        if (axes[7] > 16000) pressed.add(PadButton.DPAD_DOWN)
        return pressed
    }
}
