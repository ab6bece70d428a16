/*
 * Holds the settings for opening a game; NativeEmulator.open passes only the BIOS, skip-BIOS,
 * idle, save-type, patch and battery fields to the core.
 */
package com.zendetec.perfectgba.emulator

data class CoreOptions(
    val biosPath: String? = null,
    val skipBios: Boolean = true,
    val idleOptimization: String = "detect",
    val saveType: String? = null,
    val model: String? = null,
    val gbcColors: Boolean = true,
    val palette: IntArray? = null,
    val ntscFilter: Boolean = false,
    val screen: String? = null,
    val dataPath: String? = null,
    // Patch file path.
    val patchPath: String? = null,
    // Initial battery save data.
    val battery: ByteArray? = null,
)
