package com.zendetec.desktop.resources

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ResourcesTest {
    @AfterTest
    fun resetLanguage() = ResourceProvider.setCurrent(LocalizedStrings.forLanguage("en"))

    @Test
    fun `getString follows the language the controller sets`() {
        // As EmulatorController does on start and on changeLanguage.
        ResourceProvider.setCurrent(LocalizedStrings.forLanguage("en"))
        assertEquals("Cancel", getString(23))
        assertEquals("Nothing saved in slot 2.", getString(260, getString(289, 2)))

        ResourceProvider.setCurrent(LocalizedStrings.forLanguage("pt"))
        assertEquals("Cancelar", getString(23))
        // app_name has no Portuguese text: English fills in key by key.
        assertEquals("Perfect Hub", getString(20))
        // An unknown language is English throughout.
        assertEquals("Cancel", LocalizedStrings.forLanguage("xx")(23))
    }

    @Test
    fun `a console's variant wins over the plain key, even when empty`() {
        val fr = LocalizedStrings.forLanguage("fr")
        assertEquals("Le fichier est trop petit pour être un jeu GBA.", fr.getString(456))
        assertEquals("Le fichier est trop petit pour être un jeu NES.", fr.forConsole("nes").getString(456))
        // No variant for GBA: the plain key.
        assertEquals(fr.getString(456), fr.forConsole("gba").getString(456))
        // help_4_title is blanked for Java games, which hides that help entry.
        assertEquals("", fr.forConsole("jar").getString(6))
    }

    @Test
    fun `composables read plurals, per-console strings and images`() {
        val texts = mutableListOf<String>()
        var painter: Painter? = null
        // Provided as Main.kt provides it.
        val strings = LocalizedStrings.forLanguage("de").forConsole("gbc")
        val scene = ImageComposeScene(8, 8) {
            CompositionLocalProvider(LocalStringResources provides strings) {
                texts += pluralStringResource(0, 1, 1)
                texts += pluralStringResource(0, 0, 0)
                texts += stringResource(456)
                painter = painterResource(5)
            }
        }
        scene.render()
        scene.close()
        assertEquals(listOf("1 Spiel", "0 Spiele", "Die Datei ist zu klein für ein Game-Boy-Spiel."), texts)
        assertEquals(Size(64f, 64f), assertNotNull(painter).intrinsicSize)
    }
}
