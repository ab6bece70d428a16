package com.zendetec.desktop

import com.zendetec.emulator.SaveStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

/**
 * A running game on the desktop: one emulator core, the frame loop that drives it and the
 * player's input.
 *
 * Input: the held buttons are combined into a single joypad mask, which is rebuilt whenever
 * a button changes and, for turbo buttons, on the frame cadence.
 */
class EmulatorSession private constructor(

    /** The library the game comes from: platform, save stores and game launch. */
    val library: RomLibrary,

    /** The game being run. */
    val game: DesktopGame,

    private val core: Emulator,

    settings: EmulatorSettings,
) {
    /** Frame size: the J2ME core's own size, otherwise the platform's. */
    val width: Int = (core as? J2meCore)?.getWidth() ?: library.platform.screenWidth
    val height: Int = (core as? J2meCore)?.getHeight() ?: library.platform.screenHeight

    /** Frame loop that drives the core and holds its display buffer and audio. */
    val frameLoop: EmulationLoop = EmulationLoop(
        core = core,
        width = width,
        height = height,
        audio = library.platform.isNotJava(),
    )

    /** Buttons currently held; combined into one joypad mask. */
    private val pressedButtons = HashSet<KeyBinding>()

    /** Counts frames from the frame loop; drives the turbo on/off cadence.
     *  Only the frame loop changes it. */
    private var frameCount = 0L

    /** The core as a [J2meCore], or null for other cores. */
    val j2meCore get() = core as? J2meCore

    val console: ConsoleType get() = library.platform

    /** Fast-forward is only offered on a J2ME core that has not reported [J2meCore.isFinished]. */
    val isFastForwardAllowed: Boolean get() = j2meCore?.isFinished() == false

    /** Whether cheats are applied to the core; read from several threads. */
    @Volatile private var cheatsEnabled = settings.general.cheatsEnabled
    val isCheatsEnabled get() = cheatsEnabled

    /** Passed along whenever the game is saved; read from several threads. */
    @Volatile private var autoSave = settings.general.autoSaveLoad

    init {
        // Runs after frameLoop is built, because applySettings writes to it.
        applySettings(settings)
        // On every third frame, rebuild the mask so held turbo buttons pulse.
        frameLoop.onFrame = {
            frameCount += 1
            // Rebuilding only at multiples of 3 lines up with the boundaries where turboOn flips,
            // so turbo buttons toggle exactly on time.
            if (frameCount % 3 == 0L) {
                // The listener runs on the frame loop, while add, remove and clear run on input
                // callers. The lock keeps pressedButtons from being read while it is being
                // changed.
                synchronized(this) {
                    if (pressedButtons.any { it.group == InputSection.TURBO }) {
                        updateJoypadKeys()
                    }
                }
            }
        }
    }

    /** Applies the audio part of [settings] to the frame loop and the J2ME core,
     *  and takes over the auto-save flag. */
    fun applySettings(settings: EmulatorSettings) {
        frameLoop.audioActive = settings.audioEnabled
        frameLoop.volume = settings.volume
        j2meCore?.setAudioLevel(settings.audioEnabled, settings.volume)
        autoSave = settings.general.autoSaveLoad
    }

    /** Marks [button] as held and updates the joypad mask. */
    @Synchronized
    fun addButton(button: KeyBinding) {
        // Repeated events for a button already held, or already released, leave the set unchanged
        // and send nothing.
        if (pressedButtons.add(button)) updateJoypadKeys()
    }

    /** Marks [button] as released and updates the joypad mask. */
    @Synchronized
    fun removeButton(button: KeyBinding) {
        if (pressedButtons.remove(button)) updateJoypadKeys()
    }

    @Synchronized
    fun clearButtons() {
        pressedButtons.clear()
        // Always rebuilds, so the core ends up with a mask of 0 even if nothing was held.
        updateJoypadKeys()
    }

    /** Combines the held buttons into one joypad mask and hands it to the core. Buttons of
     *  [InputSection.TURBO] only count in the "on" half of the turbo cadence (3 frames on,
     *  3 frames off), so holding them gives a repeating press.
     *
     *  Always called under this session's lock. */
    private fun updateJoypadKeys() {
        // Turbo is on for frames 0-2 of every six and off for frames 3-5. For example, frameCount
        // 4 gives 4/3 = 1, which is odd, so off; frameCount 6 gives 2, which is even, so on.
        val turboOn = frameCount / 3 % 2 == 0L
        val mask = pressedButtons.fold(0) { mask, button ->
            if (button.group == InputSection.TURBO && !turboOn) {
                mask
            } else {
                // Each entry in button.buttons is a bit index. For example, [0, 2] gives 1 or 4 =
                // 5. Several held buttons are OR-ed together, so overlapping bits stay set.
                mask or button.buttons.fold(0) { m, k -> m or (1 shl k) }
            }
        }
        core.setKeys(mask)
    }

    /** Saves the state into [slot], together with a capture of the current frame.
     *  False if saving fails. */
    fun saveState(slot: Int): Boolean = runCatching {
        // The capture is passed as a function at 1x scale, so it is only encoded if the store asks
        // for it.
        library.gameDataStore.saveSlot(core, game.fileUri, slot, { encodePng(1) })
    }.getOrDefault(false)

    /** Load the chosen slot state. */
    fun loadState(slot: Int): Boolean = runCatching {
        library.gameDataStore.loadSlot(core, game.fileUri, slot)
    }.getOrDefault(false)

    /** Resets the core, then saves the game. */
    fun reset(): Boolean {
        val resetDone = core.reset()
        // If the reset fails, the save is skipped.
        return resetDone && saveProgress()
    }

    /** Saves the game through the game data store, passing the auto-save flag. True on success. */
    fun saveProgress(): Boolean = runCatching {
        library.gameDataStore.saveGame(core, game.fileUri, autoSave)
    }.isSuccess

    /** Toggles cheats: when on, the game's enabled codes go to the core; when off, none. */
    fun toggleCheats(): Boolean {
        cheatsEnabled = !cheatsEnabled
        val codes = if (cheatsEnabled) {
            library.cheatRepository.loadCheats(game.fileUri)
                .filter { it.enabled }
                .map { it.code }
        } else {
            emptyList()
        }
        core.setCheats(codes)
        return cheatsEnabled
    }

    /**
     * Saves a 3x PNG of the current frame in `~/Pictures/<console.appName>/`. Returns the file,
     * or null if anything fails.
     */
    fun saveScreenshot(): File? = runCatching {
        val dir = File(System.getProperty("user.home"), "Pictures/${console.appName}").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Drops the extension and replaces anything outside letters, digits, space, underscore and
        // hyphen. For example, "A:B.zip" becomes "A_B".
        val name = game.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9 _-]"), "_")
        File(dir, "${name}_$stamp.png").apply { writeBytes(encodePng(3)) }
    }.getOrNull()

    /** Stops the frame loop, saves the game and a cover image, and closes the core. */
    fun shutdown() {
        // The loop is stopped first so the save and the cover see a frame and core state that no
        // longer change.
        frameLoop.stop()
        saveProgress()
        runCatching { SaveStore.writeAtomically(library.getCoverFile(game), encodePng(1)) }
        // Closed last, because the save and the cover both still read from the core.
        core.close()
    }

    /** PNG of the current frame, each pixel scaled up by [max]. */
    private fun encodePng(max: Int): ByteArray {
        // The frame is copied under the buffer's lock so the frame loop cannot overwrite it
        // halfway through the encode.
        val argb = synchronized(frameLoop.displayBuffer) {
            frameLoop.displayBuffer.copyOf()
        }
        val image = BufferedImage(width * max, height * max, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height * max) {
            for (x in 0 until width * max) {
                // Nearest-neighbour scaling: each target pixel reads its source at (x / max, y /
                // max). With max 3, target (7, 4) reads source row 1, column 2.
                image.setRGB(x, y, argb[(y / max) * width + x / max])
            }
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    companion object {
        /**
         * Creates the core, launches [game] on it and starts the frame loop. Fails if the core
         * cannot be created; a launch error closes the core and becomes an [IllegalStateException].
         */
        fun create(
            library: RomLibrary,
            game: DesktopGame,
            settings: EmulatorSettings,
        ): Result<EmulatorSession> {
            val created = runCatching { library.platform.createEmulator() }
            val core = created.getOrElse { return Result.failure(it) }
            val launch = runCatching { library.launchGame(core, game, settings) }
            // A non-null value from launchGame is treated as an error message. A thrown exception
            // contributes its message, or "?" when it has none.
            val failure = launch.fold(
                onSuccess = { it },
                onFailure = { it.message ?: "?" },
            )
            if (failure != null) {
                // No session takes ownership of the core on this path, so it is closed here.
                core.close()
                return Result.failure(IllegalStateException(failure))
            }
            val session = EmulatorSession(library, game, core, settings)
            // Started only after construction, so the frame listener and settings are already in
            // place before the first frame runs.
            session.frameLoop.start()
            return Result.success(session)
        }
    }
}
