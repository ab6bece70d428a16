package com.zendetec.desktop.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.KeyBinding
import com.zendetec.desktop.KeyBindings
import com.zendetec.desktop.SettingsStore
import com.zendetec.desktop.ThemeMode
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.LocalizedStrings
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.BeforeAll

/** The settings screen over a real controller, each test with its own settings file in a temp dir. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    private val strings = LocalizedStrings.forLanguage("en")
    private val settingsFile = File(Files.createTempDirectory("settings").toFile(), "emulator_settings.properties")
    private val controller = EmulatorController(settingsStore = SettingsStore(settingsFile))

    /** As Main.kt shows it: the console's strings and theme around the screen. */
    @Composable
    private fun Screen(onShowKeys: () -> Unit = {}) {
        CompositionLocalProvider(LocalStringResources provides controller.strings.forConsole(controller.console.id)) {
            PerfectBoyTheme(isDark(controller.settings.appTheme), controller.console) {
                Surface(color = AppTheme.colors.background) { SettingsScreen(controller, {}, onShowKeys) }
            }
        }
    }

    @Test
    fun choosingALanguageChangesTheTexts() = runComposeUiTest {
        setContent { Screen() }
        onNodeWithText(strings.getString(31)).performClick()
        onNodeWithText(strings.getString(474)).performClick()
        onNodeWithText("Português").performClick()
        val pt = LocalizedStrings.forLanguage("pt")
        onNodeWithText(pt.getString(31)).assertExists()
        onNodeWithText(pt.getString(474)).assertExists()
    }

    @Test
    fun switchingTheThemeChangesTheColours() = runComposeUiTest {
        controller.replaceSettings { it.copy(appTheme = ThemeMode.LIGHT) }
        setContent { Screen() }
        onNodeWithText(strings.getString(33)).performClick()
        val light = onRoot().captureToImage().toPixelMap()[2, 2]
        onNodeWithText(strings.getString(74)).performClick()
        onNodeWithText(strings.getString(190)).performClick()
        assertEquals(ThemeMode.DARK, controller.settings.appTheme)
        assertNotEquals(light, onRoot().captureToImage().toPixelMap()[2, 2])
    }

    @Test
    fun aVideoOptionIsInTheSettingsFile() = runComposeUiTest {
        setContent { Screen() }
        onNodeWithText(strings.getString(35)).performClick()
        onNodeWithText(strings.getString(477)).performClick()
        onNodeWithText(strings.getString(483)).performClick()
        val saved = Properties().apply { settingsFile.inputStream().use(::load) }
        assertEquals("CRT", saved.getProperty("video_filter"))
    }

    @Test
    fun theControlsOpenTheKeyMappingAndResetTheBindings() = runComposeUiTest {
        controller.unbindAction(KeyBinding.A)
        var shown = 0
        setContent { Screen { shown++ } }
        onNodeWithText(strings.getString(37)).performClick()
        onNodeWithText(strings.getString(59)).performClick()
        assertEquals(1, shown)
        onNodeWithText(strings.getString(385)).performClick()
        assertEquals(KeyBindings.defaultBindings, controller.keyBindings)
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun dataFolder() {
            System.getProperty("perfect.data")
                ?: System.setProperty("perfect.data", Files.createTempDirectory("data").toString())
            Locale.setDefault(Locale.ENGLISH)
        }
    }
}
