/*
 * Round-trips game progress through SaveArchive. writeArchive zips a data folder together with the
 * ROMs it is given, readArchive restores them through the callbacks set up in restore, and
 * computeFingerprint compares two folders. Each test makes fresh temporary folders, so every
 * restore count starts from empty.
 */
package com.zendetec.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SaveArchiveTest {
    private val archive = SaveArchive("rom.bin")

    private fun folder(name: String): File = Files.createTempDirectory(name).toFile()

    /**
     * Returns readArchive's count. Names come from the manifest when it has one, progress files
     * are written after their parent folders are created, and ROMs are copied into the separate
     * roms folder.
     */
    private fun restore(bytes: ByteArray, into: File, roms: File, onlyRom: String? = null): Int =
        archive.readArchive(
            ByteArrayInputStream(bytes), into,
            displayNameFor = { fileName, manifestName -> manifestName ?: fileName },
            writeProgressFile = { destination, content -> destination.parentFile.mkdirs(); destination.writeBytes(content) },
            restoreRom = { name, content -> File(roms, name).outputStream().use { content.copyTo(it) }; true },
            onlyRom = onlyRom,
        )

    @Test
    fun backupOfADataFolderRestoresIntoAnEmptyOne() {
        val source = folder("source")
        File(source, "saves").mkdirs(); File(source, "saves/Game.sav").writeText("sram")
        File(source, "states/Game").mkdirs(); File(source, "states/Game/slot_1.state").writeText("state")
        File(source, "saves/Other.sav.partial").writeText("half")
        File(source, "roms").mkdirs(); File(source, "roms/ignored.gba").writeText("not progress")
        val out = ByteArrayOutputStream()
        // Only a ROM named Game:1.gba is handed in; the check below expects it back as Game_1.gba.
        archive.writeArchive(source, out, mapOf("Game" to "Game"), listOf("Game:1.gba" to { ByteArrayInputStream("rom".toByteArray()) }))

        val target = folder("target")
        val roms = folder("roms")
        // Expects 3: the save, the state and the ROM.
        assertEquals(3, restore(out.toByteArray(), target, roms))
        assertEquals("sram", File(target, "saves/Game.sav").readText())
        assertEquals("state", File(target, "states/Game/slot_1.state").readText())
        assertFalse(File(target, "saves/Other.sav.partial").exists())
        assertEquals("rom", File(roms, "Game_1.gba").readText())

        // Restored files are written with new modification times, so these are set to the source's
        // before the two fingerprints are expected to match.
        File(target, "saves/Game.sav").setLastModified(File(source, "saves/Game.sav").lastModified())
        File(target, "states/Game/slot_1.state").setLastModified(File(source, "states/Game/slot_1.state").lastModified())
        assertEquals(archive.computeFingerprint(source), archive.computeFingerprint(target))
        // Changed content must give a different fingerprint.
        File(target, "saves/Game.sav").writeText("changed sram")
        assertTrue(archive.computeFingerprint(source) != archive.computeFingerprint(target))
    }

    @Test
    fun singleRomRestoreAndHostileEntriesAreFiltered() {
        val zip = ByteArrayOutputStream()
        // The zip is built by hand: its manifest maps A to Alpha and B to Beta, and one entry has
        // .. in its path.
        ZipOutputStream(zip).use { z ->
            for ((name, text) in listOf(
                "manifest.json" to """{"A":"Alpha","B":"Beta"}""",
                "saves/A.sav" to "a", "saves/B.sav" to "b", "saves/../../evil.sav" to "x",
            )) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
        val target = folder("target")
        // With onlyRom set to Beta, only B.sav is restored, renamed by the manifest to Beta.sav,
        // so the count is 1.
        assertEquals(1, restore(zip.toByteArray(), target, folder("roms"), onlyRom = "Beta"))
        assertEquals("b", File(target, "saves/Beta.sav").readText())
        assertFalse(File(target, "saves/Alpha.sav").exists())
        // Without a filter, the count is 2, for A and B; the entry with .. in its path is not
        // among them.
        assertEquals(2, restore(zip.toByteArray(), folder("all"), folder("roms")))
    }

    @Test
    fun corruptArchiveFailsAndEmptyInputRestoresNothing() {
        val source = folder("s")
        // Seeded random bytes give the same 4096-byte save on every run.
        File(source, "saves").mkdirs(); File(source, "saves/Game.sav").writeBytes(kotlin.random.Random(1).nextBytes(4096))
        val bytes = ByteArrayOutputStream().also { archive.writeArchive(source, it, emptyMap(), emptyList()) }.toByteArray()
        // Keeps only the first half of the archive, which cuts off its end.
        val corrupt = bytes.copyOf(bytes.size / 2)
        // A truncated archive must raise IOException.
        assertThrows<java.io.IOException> { restore(corrupt, folder("t"), folder("r")) }
        // Empty input restores nothing and raises no error.
        assertEquals(0, restore(ByteArray(0), folder("t"), folder("r")))
    }
}
