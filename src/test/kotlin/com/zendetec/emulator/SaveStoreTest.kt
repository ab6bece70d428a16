package com.zendetec.emulator

import java.io.File
import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SaveStoreTest {
    private val root: File = Files.createTempDirectory("saves").toFile()
    private val store = SaveStore(root)

    /** A core whose whole state is one byte array. */
    private class MemoryCore(var state: ByteArray?, var sram: ByteArray?) : EmulatorCore {
        override fun runFrame(pixels: IntArray) = true
        override fun setKeys(mask: Int) {}
        override fun drainAudio(samples: ShortArray) = 0
        override fun frameDurationNanos() = 16_666_667L
        override fun audioSampleRate() = 32768
        override fun saveState() = state
        override fun loadState(state: ByteArray): Boolean { this.state = state; return true }
        override fun saveBattery() = sram
        override fun reset() = false
        override fun setCheats(codes: List<String>) = BooleanArray(codes.size)
        override fun close() {}
    }

    @Test
    fun slotIsSavedWithItsInfoAndLoadedBack() {
        val core = MemoryCore(byteArrayOf(1, 2, 3), byteArrayOf(9))
        assertTrue(store.saveSlot(core, "Game", 2) { byteArrayOf(0x50) })
        core.state = byteArrayOf(7)
        assertTrue(store.loadSlot(core, "Game", 2))
        assertContentEquals(byteArrayOf(1, 2, 3), core.state)
        assertContentEquals(byteArrayOf(9), store.readSave("Game"))

        val slots = store.listSlots("Game", 1..3)
        assertEquals(listOf(true, false, true), slots.map { it.isEmpty })
        assertNotNull(slots[1].savedAt)
        assertEquals(store.slotThumbnailFile("Game", 2), slots[1].thumbnail)
    }

    @Test
    fun missingSlotAndCoreWithoutStateSaveNothing() {
        val core = MemoryCore(null, byteArrayOf(5))
        assertFalse(store.loadSlot(core, "Game", 1))
        assertFalse(store.saveSlot(core, "Game", 1, null))
        assertTrue(store.listSlots("Game", 1..1).single().isEmpty)
        assertNull(store.readSave("Game"))
    }

    @Test
    fun pendingSaveIsCommittedAndDropsTheOldState() {
        store.stateFile("Game").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1)) }
        SaveStore.writeAtomically(store.getPendingSaveFile("GAME.gba "), byteArrayOf(4, 4))
        assertTrue(store.commitPendingSave("Game", "game.GBC"))
        assertContentEquals(byteArrayOf(4, 4), store.readSave("Game"))
        assertFalse(store.stateFile("Game").exists())
        assertFalse(store.commitPendingSave("Game", "game.gba"))
    }

    @Test
    fun cheatsAreStoredAndReloaded() {
        val repository = CheatRepository(store)
        assertEquals(emptyList(), repository.loadCheats("Game"))
        store.cheatFile("Game").apply {
            parentFile.mkdirs()
            writeText("""[{"id":"1","title":"Lives","code":"C01D:2A","enabled":true},{"id":"2","code":"E01-64F"}]""")
        }
        assertEquals(
            listOf(CheatCode("1", "Lives", "C01D:2A", true), CheatCode("2", "", "E01-64F", false)),
            repository.loadCheats("Game"),
        )
        store.cheatFile("Game").writeText("{not json")
        assertEquals(emptyList(), repository.loadCheats("Game"))
    }
}
