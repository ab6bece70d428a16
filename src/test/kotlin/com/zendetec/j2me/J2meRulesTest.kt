package com.zendetec.j2me

import com.nokia.mid.ui.DirectGraphics
import com.nokia.mid.ui.DirectUtils
import java.nio.file.Files
import javax.microedition.lcdui.Image
import javax.microedition.lcdui.game.LayerManager
import javax.microedition.lcdui.game.Sprite
import javax.microedition.lcdui.game.TiledLayer
import javax.microedition.rms.InvalidRecordIDException
import javax.microedition.rms.RecordComparator
import javax.microedition.rms.RecordFilter
import javax.microedition.rms.RecordStore
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class J2meRulesTest {
    private val dir = Files.createTempDirectory("rms").toFile()
    private val ctx = MidpContext(8, 8, dir, javaClass.classLoader, emptyMap()).apply { start() }

    @AfterEach
    fun stop() = ctx.shutdown()

    @Test
    fun recordIdsAreNeverReusedAcrossDeletesAndReopens() {
        val rs = RecordStore.openRecordStore("ids", true)
        assertEquals(listOf(1, 2, 3), (1..3).map { rs.addRecord(byteArrayOf(it.toByte()), 0, 1) })
        rs.deleteRecord(3)
        assertEquals(4, rs.addRecord(null, 0, 0))
        rs.closeRecordStore()
        RecordStore.closeAll(dir)

        val again = RecordStore.openRecordStore("ids", false)
        assertEquals(5, again.getNextRecordID())
        assertEquals(3, again.getNumRecords())
        assertEquals(null, again.getRecord(4)) // an empty record reads back as null
        assertFailsWith<InvalidRecordIDException> { again.getRecord(3) }
    }

    @Test
    fun enumerationFiltersSortsAndFollowsTheStoreWhenKeptUpdated() {
        val rs = RecordStore.openRecordStore("enum", true)
        listOf(5, 2, 8, 3).forEach { rs.addRecord(byteArrayOf(it.toByte()), 0, 1) }
        val odd = RecordFilter { it[0] % 2 == 1 }
        val descending = RecordComparator { a, b -> b[0].compareTo(a[0]).coerceIn(-1, 1) }
        val e = rs.enumerateRecords(odd, descending, true)
        assertEquals(listOf(1, 4), List(e.numRecords()) { e.nextRecordId() }) // values 5, 3
        assertFailsWith<InvalidRecordIDException> { e.nextRecordId() }
        rs.addRecord(byteArrayOf(7), 0, 1)
        e.reset()
        assertEquals(listOf(7, 5, 3), List(e.numRecords()) { e.nextRecord()[0].toInt() })
        assertTrue(e.hasPreviousElement())
        assertEquals(3, e.previousRecord()[0].toInt())
    }

    @Test
    fun spriteCollidesWithFilledOpaqueCellsOnly() {
        // Tile 1 is opaque, tile 2 fully transparent; cells are 4x4.
        val tiles = Image.createRGBImage(IntArray(32) { if (it % 8 < 4) 0xFF00FF00.toInt() else 0 }, 8, 4, true)
        val layer = TiledLayer(3, 1, tiles, 4, 4)
        layer.setCell(0, 0, 1)
        layer.setCell(1, 0, 2)
        val sprite = Sprite(Image.createRGBImage(IntArray(16) { -1 }, 4, 4, true))

        sprite.setPosition(1, 0) // over the opaque cell
        assertTrue(sprite.collidesWith(layer, true))
        sprite.setPosition(4, 0) // a filled but transparent cell
        assertTrue(sprite.collidesWith(layer, false))
        assertFalse(sprite.collidesWith(layer, true))
        sprite.setPosition(8, 0) // an empty cell
        assertFalse(sprite.collidesWith(layer, false))
        // An animated tile stands for the static tile it is set to.
        layer.setCell(2, 0, layer.createAnimatedTile(1))
        assertTrue(sprite.collidesWith(layer, true))
        layer.setVisible(false)
        assertFalse(sprite.collidesWith(layer, false))
    }

    @Test
    fun layerInsertedAgainLandsAtItsIndexAndAnIndexPastTheEndKeepsIt() {
        val (a, b, c) = List(3) { Sprite(Image.createRGBImage(IntArray(1), 1, 1, true)) }
        val manager = LayerManager().apply { append(a); append(b); append(c) }
        manager.insert(a, 2)
        assertEquals(listOf(b, c, a), List(3) { manager.getLayerAt(it) })
        assertFailsWith<IndexOutOfBoundsException> { manager.insert(a, 3) }
        assertEquals(listOf(b, c, a), List(3) { manager.getLayerAt(it) })
    }

    @Test
    fun oneBitPixelsAreReadBackInTheBitLayoutDrawPixelsTakes() {
        val image = Image.createImage(8, 1)
        image.graphics.apply { setColor(0); fillRect(0, 0, 4, 1) }
        val pixels = ByteArray(1)
        val mask = ByteArray(1)
        DirectUtils.getDirectGraphics(image.graphics).getPixels(pixels, mask, 0, 8, 0, 0, 8, 1, DirectGraphics.TYPE_BYTE_1_GRAY)
        assertEquals(0xF0.toByte(), pixels[0]) // dark pixels set their bit
        assertEquals(0xFF.toByte(), mask[0]) // all opaque
    }
}
