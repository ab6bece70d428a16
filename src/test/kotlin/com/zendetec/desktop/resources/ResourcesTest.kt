/*
 * Checks the string and image lookups the UI uses: the global getString that follows
 * ResourceProvider's current language, console variants of a key, the Compose helpers fed through
 * LocalStringResources, and that every numeric text id in the main sources maps to an English
 * entry. ResourceProvider holds one current language for the process, so resetLanguage puts
 * English back after each test. The source scan finds calls by name with a regex and cuts out
 * their arguments with arguments.
 */
package com.zendetec.desktop.resources

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import com.zendetec.desktop.R
import com.zendetec.perfectgba.ResourceKeys
import java.io.File
import java.util.Properties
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
        // Formatting nests: id 289 formatted with 2 becomes the argument of id 260.
        assertEquals("Nothing saved in slot 2.", getString(260, getString(289, 2)))

        ResourceProvider.setCurrent(LocalizedStrings.forLanguage("pt"))
        assertEquals("Cancelar", getString(23))
        // app_name reads the same in Portuguese.
        assertEquals("Perfect Hub", getString(20))
        // An unknown language is English throughout.
        assertEquals("Cancel", LocalizedStrings.forLanguage("xx")(23))
    }

    @Test
    fun `a console's variant wins over the plain key, even when empty`() {
        val fr = LocalizedStrings.forLanguage("fr")
        assertEquals("Le fichier est trop petit pour être un jeu.", fr.getString(456))
        // The NES variant of 456 replaces the plain French text for that console only.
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
        // The scene is rendered once so the content runs and fills texts and painter, then closed
        // before the asserts.
        val scene = ImageComposeScene(8, 8) {
            CompositionLocalProvider(LocalStringResources provides strings) {
                // The arguments are id, count and format argument: count 1 picks the German
                // singular, 0 the plural.
                texts += pluralStringResource(0, 1, 1)
                texts += pluralStringResource(0, 0, 0)
                texts += stringResource(456)
                painter = painterResource(5)
            }
        }
        scene.render()
        scene.close()
        assertEquals(listOf("1 Spiel", "0 Spiele", "Die Datei ist zu klein für ein Game-Boy-Spiel."), texts)
        // Image id 5 must load with a 64 by 64 intrinsic size.
        assertEquals(Size(64f, 64f), assertNotNull(painter).intrinsicSize)
    }

    @Test
    fun `every text id the code uses has an English text`() {
        // Paths are relative to the working directory, the project root, as with pom.xml below.
        val english = Properties().apply { File("src/main/resources/strings/strings.properties").reader().use(::load) }
        // The sources the build compiles: pom.xml's <excludes> are decompiled files it leaves out.
        val excluded = Regex("<exclude>(.+?)</exclude>").findAll(File("pom.xml").readText()).map { it.groupValues[1] }.toSet()
        // Calls whose arguments hold text ids; the word boundary stops longer names that end in
        // these from matching.
        val call = Regex("""\b(getString|stringResource|SwitchRow|ChoiceRow|SliderRow|ConfirmDialog|reportOutcome)\(""")
        // Only .kt files outside the pom's excluded paths, compared with forward slashes on every
        // OS.
        val ids = File("src/main/java").walk().filter { it.extension == "kt" && it.relativeTo(File("src/main/java")).invariantSeparatorsPath !in excluded }
            .flatMap { file ->
                val text = file.readText()
                // A number counts only when no word character, dot or dollar sign touches it on
                // the left and no word character or dot on the right, so 0x1F, 1.5f or a name like
                // x2 gives no id.
                call.findAll(text).flatMap { match ->
                    val args = arguments(text, match.range.last + 1)
                    // The id is the first argument, the first two for a row or dialog, the last for reportOutcome.
                    when (match.groupValues[1]) {
                        "reportOutcome" -> args.takeLast(1)
                        "SwitchRow", "ChoiceRow", "ConfirmDialog" -> args.take(2)
                        else -> args.take(1)
                    }.flatMap { arg -> Regex("""(?<![\w.$])\d+(?![\w.])""").findAll(arg).map { it.value.toInt() } }
                }
            } + R.string::class.java.fields.filter { it.type == Int::class.javaPrimitiveType }.map { it.getInt(null) }
        // Ids also include every int field of R.string. A key is present when English has it as is
        // or has a key starting with it and two underscores.
        val missing = ids.map { ResourceKeys.mainKeys[it] }.filter { key -> english.stringPropertyNames().none { it == key || it.startsWith("${key}__") } }
        // distinct lists each missing key once however many calls use it.
        assertEquals(emptyList(), missing.distinct().toList())
    }

    /** The arguments of the call whose '(' is just before [start], split at the call's own commas. */
    private fun arguments(text: String, start: Int): List<String> {
        val args = mutableListOf(StringBuilder())
        // Counts open brackets of any kind, so commas inside nested calls, lists or lambdas do not
        // split an argument.
        var depth = 0
        for (c in text.substring(start)) {
            // The first closer met at depth zero is the call's own ')' and ends the scan; after
            // 'getString(' in 'getString(260, getString(289, 2))' this yields '260' and '
            // getString(289, 2)'.
            if (c in ")]}" && depth-- == 0) break
            if (c in "([{") depth++
            if (c == ',' && depth == 0) args += StringBuilder() else args.last().append(c)
        }
        return args.map(StringBuilder::toString)
    }
}
