/*
 * Exercises EmulatorController through its public calls: imports, console choice, play with bound
 * keys, save slots, Drive flush, settings, key bindings, language, removal and the store. Each
 * test starts from an emptied data folder, which must lie under the temporary directory. Games
 * opened through controller() are closed after each test, since the native core is one per
 * process. Kept values are checked by building a second EmulatorController over the same folder
 * and reading them back.
 */
package com.zendetec.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.zendetec.desktop.resources.getString
import com.zendetec.perfectgbc.emulator.NativeEmulator
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.microedition.midlet.MIDlet
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * The controller's jobs through an [EmulatorController] made as Main.kt makes it. The data folder is a temporary one
 * (-Dperfect.data), the GB core is the natives stand-in (-Dperfect.natives) and no licence is held.
 */
class EmulatorControllerTest {
    private val data = DataDirectory.dataDir
    private val roms: File = Files.createTempDirectory("roms").toFile()

    @BeforeEach
    fun emptyDataFolder() {
        // Never the user's own data folder.
        check(data.canonicalPath.startsWith(File(System.getProperty("java.io.tmpdir")).canonicalPath))
        // listFiles is null when the folder does not exist, and then nothing is deleted.
        data.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Only controllers from controller() are tracked; the extra ones built to read kept values
     * open no game.
     */
    private val made = mutableListOf<EmulatorController>()

    /** Made as Main.kt makes it. */
    private fun controller() = EmulatorController().also(made::add)

    /** The native core is one per process: a game left open by a failed test is closed. */
    @AfterEach
    fun closeGames() = made.forEach { it.closeGame() }

    private fun rom(name: String, bytes: ByteArray = ByteArray(512)) = File(roms, name).apply { writeBytes(bytes) }

    /**
     * Key(code) wraps an AWT virtual-key code and is internal Compose API, hence the opt-in; the
     * result is handleKeyEvent's answer, true where the controller consumed the key.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun EmulatorController.key(code: Int, down: Boolean = true) =
        handleKeyEvent(KeyEvent(Key(code), if (down) KeyEventType.KeyDown else KeyEventType.KeyUp))

    /**
     * Press then release; returns whether the press was consumed.
     */
    private fun EmulatorController.tap(code: Int) = key(code).also { key(code, down = false) }

    /** Waits for the running game's first pixel to become [colour]. */
    private fun EmulatorSession.shows(colour: Int): Boolean {
        // 100 polls 20 ms apart, about 2 seconds, reading the pixel while holding the buffer's
        // monitor.
        repeat(100) {
            if (synchronized(frameLoop.displayBuffer) { frameLoop.displayBuffer[0] } == colour) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun `imports stop at three games without Pro, and a file goes to its own console`() {
        val controller = controller()
        val games = (1..4).map { rom("g$it.gba") }
        controller.importFiles(games)
        // Four GBA files, but only three enter the library without Pro.
        assertEquals(3, controller.games.size)
        assertTrue(controller.limitDialogVisible) // the "go Pro" prompt
        // A file already in the library takes no place; a file of no console is reported.
        controller.importFiles(listOf(games[0], rom("notes.txt")))
        assertEquals(3, controller.games.size)
        assertTrue(controller.notice!!.startsWith("notes.txt: "))
        // The 16 400-byte .nes file switches the view to NES, whose list holds only that game; the
        // three GBA games stay counted under GBA.
        controller.importFiles(listOf(rom("n.nes", ByteArray(16_400))))
        assertEquals(ConsoleType.NES, controller.console)
        assertEquals(listOf("n.nes"), controller.games.map { it.name })
        assertEquals(getString(596, "NES"), controller.statusMessage)
        assertEquals(3, controller.countGames(ConsoleType.GBA))
    }

    @Test
    fun `a zip brings in the Java game inside it, and a zip without one is reported`() {
        val controller = controller()
        // A jar with only a manifest and no classes is enough for the import to take it as a Java
        // game.
        val jar = ByteArrayOutputStream().also { out ->
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                mainAttributes.putValue("MIDlet-1", "Test, , Test")
                mainAttributes.putValue("MIDlet-Name", "Test game for the Java library")
            }
            JarOutputStream(out, manifest).close()
        }.toByteArray()
        // Both zips carry the same jar bytes; only the entry name differs, games/test.jar against
        // readme.txt.
        fun zip(name: String, entry: String) = File(roms, name).apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write(jar) }
        }
        controller.importFiles(listOf(zip("java.zip", "games/test.jar"), zip("other.zip", "readme.txt")))
        assertEquals(ConsoleType.JAR, controller.console)
        // The game keeps the entry's file name without its games/ folder.
        assertEquals(listOf("test.jar"), controller.games.map { it.name })
        assertEquals("other.zip: ${getString(750)}", controller.notice)
    }

    /** The game in the jar below; the game's class loader finds it on the test's class path. */
    class Quest : MIDlet() {
        override fun startApp() {}
        override fun pauseApp() {}
        override fun destroyApp(unconditional: Boolean) {}
    }

    @Test
    fun `a jad given on the command line opens the jar it names`() {
        val controller = controller()
        JarOutputStream(File(roms, "quest.jar").outputStream(), Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            // MIDlet-1 holds name, icon and class; the class is Quest's binary name, with the $ of
            // a nested class.
            mainAttributes.putValue("MIDlet-1", "Quest, , ${Quest::class.java.name}")
        }).close()
        // The jad names its jar by a relative URL next to it; notice is the assertion message, so
        // a refused open reports why.
        controller.openGame(rom("quest.jad", "MIDlet-Jar-URL: quest.jar\n".toByteArray()))
        assertEquals("quest.jar", controller.session?.game?.name, controller.notice)
    }

    @Test
    fun `the chosen console is kept for the next start, and a game being played keeps it`() {
        val controller = controller()
        controller.selectConsole(ConsoleType.NES)
        // A fresh controller reads back the console kept by the first.
        assertEquals(ConsoleType.NES, EmulatorController().console)
        controller.openGame(rom("game.gb", gbRom())) // a file given on the command line: added, then played
        assertEquals(ConsoleType.GBC, controller.console)
        assertNotNull(controller.session)
        // Ignored while a game runs; accepted once it is closed.
        controller.selectConsole(ConsoleType.GBA)
        assertEquals(ConsoleType.GBC, controller.console)
        controller.closeGame()
        controller.selectConsole(ConsoleType.GBA)
        assertEquals(ConsoleType.GBA, controller.console)
    }

    @Test
    fun `a game takes bound keys, slots, menu, fast forward and settings, and the exit path saves it`() {
        val controller = controller()
        controller.dismissProScreen() // "continue free" on the welcome screen
        controller.importFiles(listOf(rom("game.gb", gbRom())))
        controller.openGame(controller.games.single())
        val session = assertNotNull(controller.session)
        // X is bound to A; the ROM shows the darkest shade while A is held.
        assertTrue(session.shows(NativeEmulator.DMG_PALETTE[0]))
        assertTrue(controller.key(AwtKeyEvent.VK_X))
        assertTrue(session.shows(NativeEmulator.DMG_PALETTE[3]))
        controller.key(AwtKeyEvent.VK_X, down = false)
        assertTrue(session.shows(NativeEmulator.DMG_PALETTE[0]))

        controller.saveState(2)
        // Status texts come from resources, with the slot name formatted into the message.
        assertEquals(getString(257, getString(289, 2)), controller.statusMessage)
        controller.loadState(2)
        assertEquals(getString(259, getString(289, 2)), controller.statusMessage)
        controller.tap(AwtKeyEvent.VK_F8) // quick load of the empty slot 0
        assertEquals(getString(260, getString(288)), controller.statusMessage)

        controller.tap(AwtKeyEvent.VK_ESCAPE)
        // Escape opens the game menu and pauses the frame loop; the second Escape undoes both.
        assertTrue(controller.gameMenuOpen && session.frameLoop.paused)
        controller.tap(AwtKeyEvent.VK_ESCAPE)
        assertFalse(controller.gameMenuOpen || session.frameLoop.paused)
        controller.tap(AwtKeyEvent.VK_TAB)
        // Tab toggles between the MAX multiplier and normal speed 1.
        assertEquals(SpeedMode.MAX.multiplier, session.frameLoop.speed)
        controller.tap(AwtKeyEvent.VK_TAB)
        assertEquals(1, session.frameLoop.speed)
        controller.tap(AwtKeyEvent.VK_F11)
        assertTrue(controller.fullscreenToggled) // the window's fullscreen toggle

        controller.replaceSettings { it.copy(audioEnabled = false) }
        // The change reaches the running frame loop at once and is also kept for the next start.
        assertFalse(session.frameLoop.audioActive)
        assertFalse(EmulatorController().settings.audioEnabled)

        // Main.kt's exit: close the game, flush Drive, shut down.
        controller.closeGame()
        controller.selectedDrive.flush()
        controller.shutdown()
        assertNull(controller.session)
        // Shutdown clears the fullscreen flag F11 set above.
        assertFalse(controller.fullscreenToggled)
        val files = controller.library.filesDir
        val uri = controller.games.single().fileUri
        // The battery save lies under the library's files folder as saves/<fileUri>.sav, and a
        // cover file was written for the game.
        assertTrue(File(files, "saves/$uri.sav").isFile)
        assertTrue(controller.library.getCoverFile(controller.games.single()).isFile)
    }

    @Test
    fun `a key is bound, unbound and reset, and the binding is kept`() {
        val controller = controller()
        // With pendingBinding set, the next key press is bound to START and clears pendingBinding.
        controller.pendingBinding = KeyBinding.START
        assertTrue(controller.key(AwtKeyEvent.VK_Q))
        assertNull(controller.pendingBinding)
        assertEquals(KeyBinding.START, EmulatorController().keyBindings[AwtKeyEvent.VK_Q])
        controller.unbindAction(KeyBinding.START)
        assertFalse(KeyBinding.START in EmulatorController().keyBindings.values)
        controller.resetKeys()
        // Reset restores the default map exactly, dropping the Q binding.
        assertEquals(KeyBindings.defaultBindings, EmulatorController().keyBindings)
    }

    @Test
    fun `a language change changes the texts and is kept`() {
        val controller = controller()
        controller.changeLanguage("en")
        val english = getString(263)
        controller.changeLanguage("pt")
        // Switching to pt changes resource 263 from its English text; the controller's own strings
        // agree with the global getString.
        assertNotEquals(english, getString(263))
        assertEquals(getString(263), controller.strings.getString(263))
        assertEquals("pt", EmulatorController().settings.language)
    }

    @Test
    fun `a removed game leaves the library, and Pro-only actions send a free console to the Pro screen`() {
        val controller = controller()
        controller.importFiles(listOf(rom("a.gba"), rom("b.gba")))
        // requestRemoval alone removes the game: a fresh controller lists only b.gba.
        controller.requestRemoval(controller.games.take(1))
        assertEquals(listOf("b.gba"), EmulatorController().games.map { it.name })

        controller.dismissProScreen()
        // A Pro-only action on a free console reports resource 584 and brings back the welcome
        // screen dismissed just before.
        controller.importBackup(rom("backup.zip"))
        assertEquals(getString(584), controller.statusMessage)
        assertTrue(controller.welcomeScreenVisible)
        // Escape is consumed by the welcome screen and closes it.
        assertTrue(controller.key(AwtKeyEvent.VK_ESCAPE))
        assertFalse(controller.welcomeScreenVisible)
    }

    @Test
    fun `the store offers Pro, an order stays unpaid, a wrong code and a pairing are refused`() {
        ServicesTest.startStandIn()
        try {
            val controller = controller()
            controller.openPurchase()
            assertTrue(until { controller.purchaseState == EmulatorController.PurchaseState.CHOOSE })
            var page: String? = null
            // The callback receives the payment page's address; cancelPayment then abandons the
            // unpaid order.
            controller.buyOffer(controller.offers.first()) { page = it }
            assertTrue(until { controller.purchaseState == EmulatorController.PurchaseState.PAYING })
            assertTrue(page!!.startsWith("https://"))
            controller.cancelPayment()
            // An unknown code is refused with resource 647.
            controller.restorePurchase("ABCD-1234-EFGH")
            assertTrue(until { controller.restoreError != null })
            assertEquals(getString(647), controller.restoreError)
            controller.startUnlock()
            // Pairing ends EXPIRED, and no console becomes Pro.
            assertTrue(until { controller.unlockState == EmulatorController.UnlockState.EXPIRED })
            assertTrue(controller.proConsoles.isEmpty() && controller.welcomeScreenVisible)
        } finally {
            ServicesTest.stopStandIn()
        }
    }

    private fun until(condition: () -> Boolean): Boolean {
        // Up to 100 checks 100 ms apart, about 10 seconds; true as soon as the condition holds.
        repeat(100) { if (condition()) return true; Thread.sleep(100) }
        return false
    }

    private companion object {
        init {
            // Runs in the class's static initialiser, before any test instance reads the data
            // folder, and sets a temporary one only when the build has not set one.
            System.getProperty("perfect.data") ?: System.setProperty("perfect.data", Files.createTempDirectory("data").toString())
        }

        /** DMG, MBC1+RAM+battery: BGP = 0 (shade 0), or 3 (shade 3 for colour 0) while A is held. */
        fun gbRom() = ByteArray(0x8000).also { rom ->
            fun bytes(at: Int, vararg bytes: Int) = bytes.forEachIndexed { i, b -> rom[at + i] = b.toByte() }
            // A 32 KiB image (0x8000 bytes), zero except where the local helper writes values from
            // an offset.
            bytes(0x100, 0x00, 0xC3, 0x50, 0x01, 0xCE, 0xED, 0x66, 0x66)
            bytes(0x147, 0x03, 0x00, 0x02)
            bytes(0x150, 0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xE6, 0x01, 0x28, 0x03,
                0xAF, 0x18, 0x02, 0x3E, 0x03, 0xE0, 0x47, 0x18, 0xED)
        }
    }
}
