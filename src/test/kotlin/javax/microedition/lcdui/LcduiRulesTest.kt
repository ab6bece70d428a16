package javax.microedition.lcdui

import com.zendetec.j2me.MidpContext
import java.nio.file.Files
import javax.microedition.lcdui.game.GameCanvas
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Focus, wrapping and key rules of the MIDP screens, driven as the runtime's event thread drives them. */
class LcduiRulesTest {
    private val ctx = MidpContext(8, 8, Files.createTempDirectory("lcdui").toFile(), javaClass.classLoader, emptyMap()).apply { start() }

    @AfterEach
    fun stop() = ctx.shutdown()

    @Test
    fun deletingAnEarlierRowOrItemKeepsTheFocusOnTheSameOne() {
        val list = List("List", Choice.IMPLICIT, arrayOf("0", "1", "2", "3", "4"), null)
        list.setSelectedIndex(3, true)
        list.delete(1)
        assertEquals("3", list.getString(list.selectedIndex))

        val fields = kotlin.collections.List(4) { TextField("$it", "", 8, TextField.ANY) }
        val form = Form("Form", fields.toTypedArray())
        form.navigate(Canvas.DOWN, 0)
        form.navigate(Canvas.DOWN, 0)
        form.delete(0)
        form.typed('x')
        assertEquals("x", fields[2].string)
    }

    @Test
    fun aWordWiderThanTheLineIsSplitAfterEarlierWordsToo() {
        val font = Font.getDefaultFont()
        val width = font.stringWidth("wwww")
        val lines = Screen.wrap("a wwwwwwwwwwww", font, width)
        assertEquals("a", lines.first())
        assertTrue(lines.all { font.stringWidth(it) <= width }, lines.toString())
        assertEquals("a wwwwwwwwwwww", lines.first() + " " + lines.drop(1).joinToString(""))
    }

    @Test
    fun aGameCanvasThatSuppressesKeysStillPassesKeysWithoutAGameAction() {
        val pressed = mutableListOf<Int>()
        val canvas = object : GameCanvas(true) {
            override fun keyPressed(keyCode: Int) { pressed += keyCode }
        }
        val screen: Canvas = canvas
        screen.key(Canvas.KEY_NUM0, true, false)
        screen.key(Canvas.KEY_NUM5, true, false)
        assertEquals(listOf(Canvas.KEY_NUM0), pressed)
        assertEquals(GameCanvas.FIRE_PRESSED, canvas.keyStates)
    }
}
