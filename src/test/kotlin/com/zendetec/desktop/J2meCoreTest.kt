/*
 * Compiles a small Java ME suite from source at test time, packs it into a jar and runs it frame
 * by frame through J2meCore. Tiny stores a launch count in a record store and reports it, the last
 * game action and the tone's end through the colour of a full-screen fill, so each check reads a
 * single pixel. Closing and reopening the core checks that record-store files survive, that the
 * game's repaint thread ends and that a chosen screen size overrides the manifest's.
 */
package com.zendetec.desktop

import com.zendetec.perfectgba.emulator.CoreOptions
import java.io.File
import java.nio.file.Files
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.microedition.midlet.MIDlet
import javax.tools.ToolProvider
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A tiny MIDlet suite, compiled here against the runtime's own classes, run as the session runs it. */
class J2meCoreTest {
    /**
     * A fresh temporary root per test instance; every jar, class and record-store folder goes
     * under it.
     */
    private val root: File = Files.createTempDirectory("j2me").toFile()

    // Paints count (red), the game action of the last key (green) and END_OF_MEDIA (blue); a game
    // thread repaints in the usual loop that swallows interrupts.
    private val source = """
        import javax.microedition.lcdui.*;
        import javax.microedition.media.*;
        import javax.microedition.media.control.ToneControl;
        import javax.microedition.midlet.MIDlet;
        import javax.microedition.rms.*;

        public class Tiny extends MIDlet {
            protected void startApp() {
                int n = 0;
                try {
                    RecordStore rs = RecordStore.openRecordStore("t", true);
                    if (rs.getNumRecords() > 0) n = rs.getRecord(1)[0];
                    byte[] b = {(byte) (n + 1)};
                    if (n > 0) rs.setRecord(1, b, 0, 1); else rs.addRecord(b, 0, 1);
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {}
                final View v = new View(n + 1);
                Display.getDisplay(this).setCurrent(v);
                try {
                    Player p = Manager.createPlayer(new java.io.ByteArrayInputStream(new byte[] {
                        ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.C4, 8}), "audio/x-tone-seq");
                    p.addPlayerListener(v);
                    p.start();
                } catch (Exception e) {}
                new Thread("tick") { public void run() {
                    while (true) { v.repaint(); try { Thread.sleep(20); } catch (InterruptedException e) {} }
                } }.start();
            }
            protected void pauseApp() {}
            protected void destroyApp(boolean u) {}

            // A Form with a TextField; "ok" typed into the field brings a Canvas in dark red.
            public static class Typing extends MIDlet implements ItemStateListener {
                final TextField field = new TextField("Name", "", 8, TextField.ANY);
                protected void startApp() {
                    Form form = new Form("Form", new Item[] {field});
                    form.setItemStateListener(this);
                    Display.getDisplay(this).setCurrent(form);
                }
                public void itemStateChanged(Item i) { if (field.getString().equals("ok")) Display.getDisplay(this).setCurrent(new View(0x80)); }
                protected void pauseApp() {}
                protected void destroyApp(boolean u) {}
            }
        }

        class View extends Canvas implements PlayerListener {
            volatile int count, key, ev;
            View(int n) { count = n; }
            protected void paint(Graphics g) { g.setColor(count << 16 | key << 8 | ev); g.fillRect(0, 0, getWidth(), getHeight()); }
            protected void keyPressed(int k) { key = getGameAction(k); repaint(); }
            public void playerUpdate(Player p, String e, Object d) { if (END_OF_MEDIA.equals(e)) { ev = 1; repaint(); } }
        }
    """.trimIndent()

    /**
     * midlet is the class named in MIDlet-1, so the same jar can start Tiny or its nested Typing.
     */
    private fun buildJar(midlet: String = "Tiny"): File {
        val src = File(root, "src/Tiny.java").apply { parentFile.mkdirs(); writeText(source) }
        val out = File(root, "classes").apply { mkdirs() }
        val runtime = File(MIDlet::class.java.protectionDomain.codeSource.location.toURI()).path
        // javac returns 0 only on success; the class path is the location holding MIDlet, so the
        // source compiles against the runtime's own classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-classpath", runtime, "-d", out.path, src.path))
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes.putValue("MIDlet-1", "Tiny, , $midlet")
            mainAttributes.putValue("MIDlet-Name", "Tiny")
            // This display-size attribute gives the 176×208 size the first test expects.
            mainAttributes.putValue("Nokia-MIDlet-Original-Display-Size", "176,208")
        }
        val jar = File(root, "tiny.jar")
        // Every class file, View and the anonymous thread class included, goes at the jar root,
        // since the source has no package.
        JarOutputStream(jar.outputStream(), manifest).use { zip ->
            out.listFiles()!!.forEach { zip.putNextEntry(JarEntry(it.name)); zip.write(it.readBytes()) }
        }
        return jar
    }

    /** Runs frames until the first pixel satisfies [test]; returns it. */
    private fun J2meCore.frameUntil(test: (Int) -> Boolean): Int {
        val frame = IntArray(getWidth() * getHeight())
        val end = System.currentTimeMillis() + 5000
        // Runs frames back to back for up to 5 seconds of wall time, returning the first pixel
        // that passes.
        while (System.currentTimeMillis() < end) {
            runFrame(frame)
            if (test(frame[0])) return frame[0]
        }
        // error throws IllegalStateException showing the last first pixel in hex.
        error("frame stayed %08x".format(frame[0]))
    }

    @Test
    fun midletPaintsTakesKeysHearsItsToneKeepsItsRecordAndStopsOnClose() {
        val jar = buildJar()
        val saves = File(root, "rms")
        val core = J2meCore()
        // Record stores go under dataPath; getError is the failure message.
        assertTrue(core.open(jar, CoreOptions(dataPath = saves.path)), core.getError())
        // Size from the manifest; the first launch stored count 1.
        assertEquals(176 to 208, core.getWidth() to core.getHeight())
        // Red 1 is the count after the first launch; the top byte 0xFF shows the pixel is opaque
        // ARGB.
        assertEquals(0xFF, core.frameUntil { it shr 16 and 0xFF == 1 } ushr 24)
        // Canvas.UP is game action 1, so green becomes 1.
        core.setKeys(1 shl 6) // UP
        core.frameUntil { it shr 8 and 0xFF == 1 }
        // The tone ends with END_OF_MEDIA, played or silent where there is no sound device.
        core.frameUntil { it and 0xFF == 1 }
        core.close()
        val end = System.currentTimeMillis() + 2000
        // The tick thread swallows interrupts, so it ends only if close stops it some other way;
        // poll up to 2 seconds by its name.
        while (Thread.getAllStackTraces().keys.any { it.name == "tick" && it.isAlive } && System.currentTimeMillis() < end)
            Thread.sleep(20)
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "tick" && it.isAlive }, "game thread still running")
        // The store named t leaves a header file and a file for record 1.
        assertTrue(File(saves, "t.rsh").isFile)
        assertTrue(File(saves, "t.1.rsr").isFile)

        // Opened again, with a chosen size: the record written last time is read back.
        assertTrue(core.open(jar, CoreOptions(dataPath = saves.path, screen = "128x160")), core.getError())
        assertEquals(128 to 160, core.getWidth() to core.getHeight())
        // Red 2: the second launch read 1 back and stored 2.
        core.frameUntil { it shr 16 and 0xFF == 2 }
        core.close()
    }

    @Test
    fun aFormShowsItsTextFieldAndTakesWhatIsTyped() {
        val core = J2meCore()
        // Tiny$Typing is the nested class's binary name.
        assertTrue(core.open(buildJar("Tiny\$Typing"), CoreOptions(dataPath = root.path)), core.getError())
        core.frameUntil { it == 0xFF2E3440.toInt() } // the Form's title bar
        // The form's text field asks for typed text.
        assertTrue(core.wantsText())
        "ok".forEach(core::typeChar)
        // Typing ok swaps in a View with count 0x80: 0x80 shifted left 16 is 0x800000, opaque as
        // 0xFF800000.
        core.frameUntil { it == 0xFF800000.toInt() }
        core.close()
    }

    @Test
    fun aJarWithoutMidletOrAFailedRelaunchIsRefusedWithItsCause() {
        val jar = File(root, "plain.jar")
        // A jar whose manifest has no MIDlet-1.
        JarOutputStream(jar.outputStream(), Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        }).close()
        val core = J2meCore()
        assertFalse(core.open(jar, CoreOptions(dataPath = root.path)))
        assertNotNull(core.getError())
        // A core whose open failed renders no frame.
        assertFalse(core.runFrame(IntArray(1)))

        // A reset whose relaunch fails (the jar is gone) says why as well.
        val game = buildJar()
        assertTrue(core.open(game, CoreOptions(dataPath = root.path)), core.getError())
        // Deleting the jar makes the relaunch inside reset fail.
        game.delete()
        assertFalse(core.reset())
        assertNotNull(core.getError())
        core.close()
    }
}
