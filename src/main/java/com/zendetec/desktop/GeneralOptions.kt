/*
 * Immutable general settings with defaults; because every property is a val, changes go through
 * copy().
 */
package com.zendetec.desktop

data class GeneralOptions(
    val cheatsEnabled: Boolean = true,
    val romPatching: Boolean = true,
    val autoSaveLoad: Boolean = true,
    val fastForwardSpeed: SpeedMode = SpeedMode.MAX,
    val fastForwardHold: Boolean = false,
    val confirmClose: Boolean = true,
    val fullScreen: Boolean = false,
)
