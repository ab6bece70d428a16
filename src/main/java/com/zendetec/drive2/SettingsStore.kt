/*
 * Key-value access for sync settings: typed getters take a default or return null, and all writes
 * go through edit(), whose block receives the editor both as receiver and argument.
 */
package com.zendetec.drive2

/** Small key-value store for the sync settings. */
interface SettingsStore {
    fun getString(key: String): String?
    fun getLong(key: String, default: Long): Long
    fun getBoolean(key: String, default: Boolean): Boolean
    fun getStringSet(key: String): Set<String>?

    fun edit(block: SettingsEditor.(SettingsEditor) -> Unit)

    interface SettingsEditor {
        fun putString(key: String, value: String)
        fun putLong(key: String, value: Long)
        fun putBoolean(key: String, value: Boolean)
        fun putStringSet(key: String, value: Set<String>)
        fun remove(key: String)
    }
}
