package com.zendetec.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test

/** The window's content as [main] builds it, over an [EmulatorController] made as main makes it (temp data folder). */
@OptIn(ExperimentalTestApi::class)
class MainTest {
    @Test
    fun theWelcomeScreenContinuesFreeToTheLibraryThatShowsAndFiltersAddedGames() = runComposeUiTest {
        val data = TestData.dir
        // The next line deletes everything in the data folder, so go on only if it lies under
        // java.io.tmpdir.
        check(data.canonicalPath.startsWith(File(System.getProperty("java.io.tmpdir")).canonicalPath))
        data.listFiles()?.forEach { it.deleteRecursively() }
        val controller = EmulatorController()
        val strings = controller.strings.forConsole(controller.console.id)
        setContent { MainWindowContent(controller, null) }

        // No console has Pro: the welcome screen comes first.
        onNodeWithText(strings.getString(581)).assertExists()
        // The library's house banner rotates forever on the test clock: time stands still from here.
        mainClock.autoAdvance = false
        onNodeWithText(strings.getString(581)).performClick()
        onNodeWithText(strings.getString(581)).assertDoesNotExist()

        // 512 zero bytes each. The library shows the names taken from the file names.
        val roms = listOf("Red Square", "Blue Circle").map { File(Files.createTempDirectory("roms").toFile(), "$it.gba").apply { writeBytes(ByteArray(512)) } }
        runOnIdle { controller.importFiles(roms) }
        // Waits up to 10 s of real time for the imported games to be listed.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Red Square").fetchSemanticsNodes().isNotEmpty() }

        // The search field filters the library, and its clear button brings every game back.
        onNode(hasSetTextAction()).performTextInput("blue")
        // With the clock stopped, a frame must be advanced by hand before the filter's result is
        // composed.
        mainClock.advanceTimeByFrame()
        onNodeWithText("Red Square").assertDoesNotExist()
        onNodeWithText("Blue Circle").assertExists()
        onNodeWithText(strings.getString(366)).performClick()
        mainClock.advanceTimeByFrame()
        onNodeWithText("Red Square").assertExists()
    }
}
