/*
 * Maps a hash key to a SaveType in a properties-backed store, so clearing an override back to AUTO
 * leaves no entry behind.
 */
package com.zendetec.desktop

import com.zendetec.drive2.PropertiesStore
import java.io.File

/**
 * Persists [SaveType] overrides by key. [SaveType.AUTO] is stored as a
 * missing entry.
 */
class SaveTypeStore(file: File) {

    private val store = PropertiesStore(file)

    fun getSaveType(hash: String): SaveType = readEnum(hash)

    fun setSaveType(hash: String, type: SaveType) = writeEnum(hash, type)

    /**
     * An absent key or a stored name matching no constant yields AUTO, so a renamed constant reads
     * back as AUTO.
     */
    private fun readEnum(key: String): SaveType =
        store.getString(key)?.let { raw -> SaveType.entries.firstOrNull { it.name == raw } }
            ?: SaveType.AUTO

    private fun writeEnum(key: String, value: SaveType) {
        store.edit {
            if (value == SaveType.AUTO) remove(key) else putString(key, value.name)
        }
    }
}
