package com.zendetec.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.DataDirectory
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.NativeEmulatorTest
import com.zendetec.desktop.TestData
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.getString
import com.zendetec.drive.ZipArchive
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import org.junit.jupiter.api.BeforeEach
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/**
 * The game screen and the Drive panel, drawn headless as Main.kt draws them, over an
 * [EmulatorController] made as Main.kt makes it: the NES core is the natives stand-in, Drive is
 * stubs/google/GoogleStandIn.java on 127.0.0.1.
 */
@OptIn(ExperimentalTestApi::class)
class GameAndDriveScreensTest {
    private val roms: File = Files.createTempDirectory("roms").toFile()

    /** A temporary data folder (-Dperfect.data), emptied so no other test's games count against the free limit. */
    @BeforeEach
    fun emptyDataFolder() {
        check(TestData.dir == DataDirectory.dataDir)
        TestData.dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    @Test
    fun `a game shows its frame, the menu saves and loads a slot and closes the game`() = runComposeUiTest {
        val controller = EmulatorController()
        controller.openGame(File(roms, "colour.nes").apply { writeBytes(NativeEmulatorTest.nesRom()) })
        val game = controller.session!!.game
        val slot2 = getString(289, 2).replaceFirstChar { it.uppercase() }
        // While the game runs it draws a new frame on every display frame, so the test clock only
        // moves when told to; in the menu the game is paused and the clock runs by itself.
        mainClock.autoAdvance = false
        setContent {
            CompositionLocalProvider(LocalStringResources provides controller.strings.forConsole(controller.console.id)) {
                PerfectBoyTheme(false, ConsoleType.NES) {
                    controller.session?.let { GameScreen(controller, it) } ?: Text("library")
                }
            }
        }
        fun click(text: String) {
            onNodeWithText(text).performClick()
            mainClock.advanceTimeByFrame()
        }
        try {
            // The frame is drawn in the middle of the window, in the ROM's colour.
            waitUntil(timeoutMillis = 10_000) {
                mainClock.advanceTimeByFrame()
                val pixels = onRoot().captureToImage().toPixelMap()
                pixels[pixels.width / 2, pixels.height / 2] == Color(0xFFB53120)
            }
            // Tab is a game key (fast-forward): it moves no focus onto the screen's button.
            onRoot().performKeyInput { pressKey(Key.Tab) }
            mainClock.advanceTimeByFrame()
            onAllNodes(isFocused()).assertCountEquals(0)
            click(getString(248))
            mainClock.autoAdvance = true
            click(getString(273))
            click(slot2)
            waitUntil { !controller.getLibrary(ConsoleType.NES).listSaveStates(game)[2].isEmpty }
            click(getString(22))
            click(getString(274))
            mainClock.autoAdvance = false
            click(slot2)
            assertEquals(getString(259, getString(289, 2)), controller.statusMessage)
            assertFalse(controller.gameMenuOpen) // back in the game

            click(getString(248))
            mainClock.autoAdvance = true
            click(getString(280))
            click(getString(282))
            assertNull(controller.session)
            onNodeWithText("library").assertExists()
        } finally {
            controller.closeGame()
        }
    }

    @Test
    fun `the Drive panel lists the games on Drive and deletes one there`() {
        val home = Files.createTempDirectory("drive").toFile()
        val log = File(home, "stand-in.log")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val standIn = ProcessBuilder(java, "stubs/google/GoogleStandIn.java", "0", File(home, "drive").path)
            .redirectErrorStream(true).redirectOutput(log).start()
        try {
            val deadline = System.currentTimeMillis() + 60_000
            while (!log.readText().contains("\n") && System.currentTimeMillis() < deadline) Thread.sleep(100)
            System.setProperty("perfect.google.base", Regex("http://127\\.0\\.0\\.1:\\d+").find(log.readText())!!.value)
            val controller = EmulatorController()
            controller.importFiles(listOf(File(roms, "Quest.gba").apply { writeBytes(NativeEmulatorTest.gbaRom()) }))
            val drive = controller.selectedDrive
            assertNull(CompletableFuture<String?>().also { done -> drive.signIn { done.complete(it) } }.get(120, TimeUnit.SECONDS))
            runComposeUiTest {
                setContent {
                    CompositionLocalProvider(LocalStringResources provides controller.strings.forConsole(controller.console.id)) {
                        PerfectBoyTheme(false, controller.console) { DriveUi(controller) }
                    }
                }
                onNodeWithText(getString(29)).performClick()
                onNodeWithText(getString(508)).assertExists()
                // Sign-in's connection check and listing still run; Back up is enabled once Drive is idle.
                waitUntil(timeoutMillis = 30_000) { drive.state.value.busy == null }
                onNodeWithText(getString(136)).performClick()
                // The backup's ROM upload lists what Drive holds; the backup is over once it reports.
                waitUntil(timeoutMillis = 30_000) { controller.statusMessage != null }
                assertEquals(getString(119), controller.statusMessage)
                onNodeWithText("Quest.gba").assertExists()
                onNodeWithText(getString(518)).performClick()
                onNodeWithText(getString(25)).performClick()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(getString(508)).fetchSemanticsNodes().isNotEmpty() }
            }
            val client = ZipArchive(controller.selectedDrive.googleSignIn.getAccessToken()!!, ConsoleType.GBA.drive)
            assertEquals(emptyList(), client.listItems())
        } finally {
            standIn.destroy()
        }
    }
}
