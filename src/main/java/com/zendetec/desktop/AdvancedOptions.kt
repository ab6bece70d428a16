/*
 * Holds BIOS and speed-hack flags whose defaults match SettingsStore's load fallbacks.
 */
package com.zendetec.desktop

data class AdvancedOptions(
    val useBios: Boolean = false,
    val bootBios: Boolean = false,
    val speedHack: Boolean = true,
)
