package com.zendetec.desktop

import com.zendetec.drive2.PropertiesStore
import java.io.File

/** Per-key system model override kept in a file; AUTO is stored by removing the key. */
class PreferenceStore(file: File) {

    private val store = PropertiesStore(file)

    /**
     * A missing key or a stored name matching no GbModel entry reads back as AUTO.
     */
    fun readModel(key: String): GbModel = store.getString(key)?.let { raw ->
        GbModel.entries.firstOrNull { it.name == raw }
    } ?: GbModel.AUTO

    fun writeModel(key: String, mode: GbModel) {
        store.edit {
            // AUTO is never written, so readModel returns it by falling back on the absent key.
            if (mode == GbModel.AUTO) {
                it.remove(key)
            } else {
                it.putString(key, mode.name)
            }
        }
    }

    fun clear() {
        // Every key in the file is removed, not only mode keys.
        store.edit { editor -> store.getAll().keys.forEach { editor.remove(it) } }
    }
}
