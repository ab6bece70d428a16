/*
 * Plays ROMs built by NativeEmulatorTest through a console's RomLibrary and EmulatorSession,
 * judging each console by the colour that fills its frame. A game is always imported first and
 * opened from the library, so saves, covers and save states land in the library's own files.
 * Further tests cover cheats, the library's import rules, pending saves, and a .jad-launched Java
 * game whose MIDlet quits at once.
 */
package com.zendetec.desktop

import java.io.File
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import javax.microedition.midlet.MIDlet
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import com.zendetec.perfectgbc.emulator.NativeEmulator as GbcEmulator

/** Games run as the program runs them: added to a console's [RomLibrary], played through [EmulatorSession]. */
class EmulatorSessionTest {
    /**
     * ROM files live under TestData.dir; the library test empties the GBC list before counting.
     */
    private val roms = File(TestData.dir, "roms").apply { mkdirs() }

    /**
     * released and pressed are the ARGB colours the ROM should fill most of the frame with while A
     * is up and while it is held.
     */
    private class Case(val console: ConsoleType, val rom: ByteArray, val released: Int, val pressed: Int)

    private val cases = listOf(
        Case(ConsoleType.GBA, NativeEmulatorTest.gbaRom(), 0xFF000000.toInt(), 0xFFFF0000.toInt()),
        Case(ConsoleType.GBC, NativeEmulatorTest.gbRom(), GbcEmulator.DMG_PALETTE[0], GbcEmulator.DMG_PALETTE[3]),
        Case(ConsoleType.NES, NativeEmulatorTest.nesRom(), 0xFFB53120.toInt(), 0xFF5CE430.toInt()),
    )
    private val noAutosave = EmulatorSettings(general = GeneralOptions(autoSaveLoad = false))

    private fun add(library: RomLibrary, name: String, bytes: ByteArray): DesktopGame {
        val file = File(roms, name).apply { writeBytes(bytes) }
        /**
         * Import must report nothing; the game is then found by its file, not by position.
         */
        assertEquals(emptyList(), library.importFiles(listOf(file)))
        return library.listGames().single { it.file == file }
    }

    private fun open(library: RomLibrary, game: DesktopGame, settings: EmulatorSettings = noAutosave) =
        EmulatorSession.create(library, game, settings).getOrThrow()

    /** Waits until most of the displayed frame is [colour]. */
    private fun EmulatorSession.shows(colour: Int) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // More than 90% must match: a 160×144 frame has 23 040 pixels, so at least 20 737.
            // Polls every 20 ms for up to 5 seconds.
            if (synchronized(frameLoop.displayBuffer) { frameLoop.displayBuffer.count { it == colour } } > width * height * 9 / 10) return
            Thread.sleep(20)
        }
        // The failure names the console and shows the first pixel against the expected colour in
        // hex.
        fail("${console.id} shows %08x, not %08x".format(frameLoop.displayBuffer[0], colour))
    }

    @Test
    fun `each console plays a library rom - frames, keys, slots, and the battery across close and reopen`() {
        for (c in cases) {
            val library = RomLibrary(c.console)
            val game = add(library, c.console.defaultRomName, c.rom)
            val session = open(library, game)
            session.shows(c.released)
            session.addButton(KeyBinding.A)
            session.shows(c.pressed)
            session.removeButton(KeyBinding.A)
            session.shows(c.released)
            // The console id is the assertion message, naming the failing case inside the loop.
            assertTrue(session.saveState(0), c.console.id)
            assertNotNull(library.listSaveStates(game)[0].thumbnail)
            assertTrue(session.loadState(0))
            // Slot 1 was never written, so loading it fails.
            assertFalse(session.loadState(1))
            session.shutdown()
            assertTrue(library.getCoverFile(game).isFile && library.hasCover(game))

            // The battery written on close goes back into the core on reopen, and out again on close.
            val save = library.gameDataStore.saveFile(game.fileUri)
            // Overwrites the save with a pattern of its own length, byte i holding i*7 truncated
            // (byte 40: 280, stored as 24); after a reopen and close the file must hold the same
            // bytes.
            val battery = ByteArray(save.length().toInt()) { (it * 7).toByte() }.also(save::writeBytes)
            open(library, game).apply { shows(c.released) }.shutdown()
            assertContentEquals(battery, save.readBytes(), c.console.id)
        }
    }

    @Test
    fun `only enabled cheats apply, at launch when cheats are on, or when toggled on`() {
        val library = RomLibrary(ConsoleType.GBA)
        val game = add(library, "cheat.gba", NativeEmulatorTest.gbaRom())
        val blue = 0xFF0000FF.toInt()
        val cheats = library.gameDataStore.cheatFile(game.fileUri).apply { parentFile.mkdirs() }
        // One cheat in JSON; only its enabled flag changes between runs.
        fun cheat(enabled: Boolean) = cheats.writeText("""[{"id":"1","title":"blue","code":"82000000 7C00","enabled":$enabled}]""")

        cheat(enabled = false)
        open(library, game).apply { shows(0xFF000000.toInt()) }.shutdown()
        cheat(enabled = true)
        // Enabled in the file but off in settings: black until toggleCheats returns true, then
        // blue.
        val off = noAutosave.copy(general = noAutosave.general.copy(cheatsEnabled = false))
        val session = open(library, game, off)
        session.shows(0xFF000000.toInt())
        assertTrue(session.toggleCheats())
        session.shows(blue)
        session.shutdown()
    }

    @Test
    fun `library keeps one entry per file, refuses other files, and takes a jad as its jar`() {
        val library = RomLibrary(ConsoleType.GBC)
        // Empties the GBC list first, so earlier runs in the shared folder do not change the
        // counts.
        library.saveGameLibrary(emptyList())
        val rom = File(roms, "dup.gb").apply { writeBytes(ByteArray(400)) }
        val small = File(roms, "small.gb").apply { writeBytes(ByteArray(10)) }
        val other = File(roms, "dup.nes").apply { writeBytes(ByteArray(400)) }
        // Four inputs give two entries back; afterwards only dup.gb is listed, so the repeat is
        // taken once and small.gb and dup.nes are kept out.
        assertEquals(2, library.importFiles(listOf(rom, rom, small, other)).size)
        assertEquals(emptyList(), library.importFiles(listOf(rom)))
        assertEquals(listOf(rom), library.listGames().map { it.file })
        // An imported save replaces a pending one from a restore, which the next launch would commit.
        val pending = library.gameDataStore.getPendingSaveFile(rom.name).apply { parentFile.mkdirs(); writeBytes(ByteArray(8)) }
        // null means the import succeeded; the pending file must then be gone.
        assertNull(library.importSaveData(library.listGames().single(), small))
        assertFalse(pending.exists())
        library.removeGames(library.listGames())
        assertEquals(emptyList(), library.listGames())

        // A .jad naming a MIDlet that quits at once: it is added as its jar, and the session's loop ends.
        val jar = quittingJar()
        val jad = File(jar.parentFile, "quit.jad").apply { writeText("MIDlet-Jar-URL: ${jar.name}\n") }
        assertEquals(ConsoleType.JAR, ConsoleType.findConsole(jad))
        val jars = RomLibrary(ConsoleType.JAR)
        // Importing the .jad adds its jar: the listed game's file is the jar, not the jad.
        assertEquals(emptyList(), jars.importFiles(listOf(jad)))
        val session = open(jars, jars.listGames().single { it.file == jar })
        val end = System.currentTimeMillis() + 5000
        // Quit calls notifyDestroyed in startApp, so the loop is expected to stop within 5
        // seconds.
        while (session.frameLoop.running && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(session.frameLoop.running)
        session.shutdown()
    }

    private fun quittingJar(): File {
        val dir = File(TestData.dir, "quit").apply { mkdirs() }
        val src = File(dir, "Quit.java").apply {
            writeText("public class Quit extends javax.microedition.midlet.MIDlet { protected void startApp() { notifyDestroyed(); }" +
                " protected void pauseApp() {} protected void destroyApp(boolean u) {} }")
        }
        // The class path for javac is the jar or folder that holds MIDlet, so Quit compiles
        // against the same MIDlet classes this test uses.
        val runtime = File(MIDlet::class.java.protectionDomain.codeSource.location.toURI()).path
        // javac returns 0 only on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-classpath", runtime, "-d", dir.path, src.path))
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            // MIDlet-1 is name, icon, class; the icon is left empty.
            mainAttributes.putValue("MIDlet-1", "Quit, , Quit")
        }
        return File(dir, "quit.jar").apply {
            JarOutputStream(outputStream(), manifest).use { it.putNextEntry(ZipEntry("Quit.class")); it.write(File(dir, "Quit.class").readBytes()) }
        }
    }
}
