/*
 * Keeps settings in a Properties file: loads it once on construction, serves reads from memory,
 * and rewrites the whole file after each edit block. Every public method is synchronized on the
 * instance, so an edit and a read never interleave. String sets are kept as JSON array text.
 */
package com.zendetec.drive2

import org.json.JSONArray
import java.io.File
import java.util.Properties

/** [SettingsStore] backed by a java.util.Properties file. */
class PropertiesStore(private val file: File) : SettingsStore {
    private val properties = Properties()

    init {
        // With no file yet, the store starts empty and getters fall back to null or their
        // defaults.
        if (file.isFile) file.inputStream().use { properties.load(it) }
    }

    @Synchronized
    override fun getString(key: String): String? = properties.getProperty(key)

    @Synchronized
    override fun getLong(key: String, default: Long): Long =
        properties.getProperty(key)?.toLongOrNull() ?: default

    /**
     * Only an exact lowercase "true" or "false" parses; "TRUE" or "yes" yields the default.
     */
    @Synchronized
    override fun getBoolean(key: String, default: Boolean): Boolean =
        properties.getProperty(key)?.toBooleanStrictOrNull() ?: default

    @Synchronized
    override fun getStringSet(key: String): Set<String>? =
        properties.getProperty(key)?.let { raw ->
            runCatching {
                // Malformed JSON yields null, the same as a missing key.
                val arr = JSONArray(raw)
                (0 until arr.length()).mapTo(LinkedHashSet<String>()) { arr.getString(it) }
            }.getOrNull()
        }

    @Synchronized
    fun getAll(): Map<String, String?> = properties.stringPropertyNames()
        .associateWith { name -> properties.getProperty(name) }

    @Synchronized
    override fun edit(block: SettingsStore.SettingsEditor.(SettingsStore.SettingsEditor) -> Unit) {
        val editor = object : SettingsStore.SettingsEditor {
            override fun putString(key: String, value: String) {
                properties.setProperty(key, value)
            }

            override fun putLong(key: String, value: Long) {
                properties.setProperty(key, value.toString())
            }

            override fun putBoolean(key: String, value: Boolean) {
                properties.setProperty(key, value.toString())
            }

            override fun putStringSet(key: String, value: Set<String>) {
                properties.setProperty(key, JSONArray(value).toString())
            }

            override fun remove(key: String) {
                properties.remove(key)
            }
        }
        // Puts change the in-memory properties; the file is written once afterwards.
        editor.block(editor)
        file.parentFile?.mkdirs()
        // Writing to a .tmp sibling and then renaming keeps a half-written file from replacing the
        // existing one.
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { properties.store(it, null) }
        if (!tmp.renameTo(file)) {
            // Fall back to deleting the target and renaming again.
            file.delete()
            tmp.renameTo(file)
        }
    }
}
