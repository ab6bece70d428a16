/*
 * Reads and writes a VideoRegion by its enum name in a properties file, under a key the caller
 * supplies.
 */
package com.zendetec.desktop

import com.zendetec.drive2.PropertiesStore
import com.zendetec.drive2.SettingsStore
import java.io.File

/** Persiste a região sob uma chave de configurações; AUTO remove a chave. */
internal class RegionStore(file: File) {
    private val store = PropertiesStore(file)

    /**
     * A missing key or an unknown name falls back to AUTO, which matches saveRegion removing the
     * key for AUTO.
     */
    fun loadRegion(settingsKey: String): VideoRegion =
        store.getString(settingsKey)
            ?.let { name -> VideoRegion.entries.firstOrNull { it.name == name } }
            ?: VideoRegion.AUTO

    fun saveRegion(settingsKey: String, region: VideoRegion) {
        store.edit { writeRegion(region, settingsKey, it) }
    }

    private fun writeRegion(region: VideoRegion, settingsKey: String, editor: SettingsStore.SettingsEditor) {
        // Storing AUTO as an absent key keeps the file consistent with loadRegion's default.
        if (region == VideoRegion.AUTO) editor.remove(settingsKey) else editor.putString(settingsKey, region.name)
    }
}
