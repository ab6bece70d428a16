package com.zendetec.desktop.resources

import com.zendetec.perfectgba.ResourceKeys
import java.io.InputStreamReader
import java.util.Locale
import java.util.Properties

/**
 * Texts of one language, read from `/strings/strings_<language>.properties` (UTF-8 `key=value`)
 * over the English `/strings/strings.properties`, so a key missing in a language falls back to
 * English. Numeric ids index [ResourceKeys.mainKeys]; with a console set, the key's
 * `<key>__<console id>` variant wins when the data holds it, even when it is empty.
 */
class LocalizedStrings private constructor(
    val locale: Locale,
    private val texts: Map<String, String>,
    private val consoleId: String?,
) {
    fun getString(id: Int, vararg args: Any?): String {
        val key = ResourceKeys.mainKeys[id]
        val variant = consoleId?.let { "${key}__$it" }?.takeIf(texts::containsKey)
        return format(variant ?: key, args)
    }

    operator fun invoke(id: Int, vararg args: Any?): String = getString(id, *args)

    /** Plural of [ResourceKeys.batchKeys]: only exactly 1 takes the `.one` form. */
    internal fun getPlural(id: Int, count: Int, args: Array<out Any?>): String =
        format(ResourceKeys.batchKeys[id] + if (count == 1) ".one" else ".other", args)

    fun forConsole(consoleId: String): LocalizedStrings = LocalizedStrings(locale, texts, consoleId)

    // Without arguments the text is returned as written, so a lone `%` needs no escaping.
    private fun format(key: String, args: Array<out Any?>): String {
        val text = texts[key] ?: key
        return if (args.isEmpty()) text else String.format(locale, text, *args)
    }

    companion object {
        /** [code] is a language tag such as "pt"; null means the system language. */
        fun forLanguage(code: String?): LocalizedStrings {
            val locale = code?.takeIf(String::isNotEmpty)?.let(Locale::forLanguageTag) ?: Locale.getDefault()
            return LocalizedStrings(locale, load("strings") + load("strings_${locale.language}"), null)
        }

        private fun load(name: String): Map<String, String> {
            val properties = Properties()
            LocalizedStrings::class.java.getResourceAsStream("/strings/$name.properties")
                ?.use { properties.load(InputStreamReader(it, Charsets.UTF_8)) }
            return properties.stringPropertyNames().associateWith(properties::getProperty)
        }
    }
}

/** The strings non-UI code reads through [getString]; set again whenever the language changes. */
object ResourceProvider {
    @Volatile
    internal var current: LocalizedStrings = LocalizedStrings.forLanguage(null)
        private set

    fun setCurrent(strings: LocalizedStrings) {
        current = strings
    }
}

fun getString(id: Int, vararg args: Any?): String = ResourceProvider.current.getString(id, *args)
