package com.zendetec.desktop.ui

import androidx.compose.ui.graphics.Color as m

/**
 * Each field is one colour of type m; dark is only a flag carried with the palette.
 */
data class AppColors(
    val dark: Boolean,
    val background: m,
    val surface: m,
    val surfaceMuted: m,
    val ink: m,
    val border: m,
    val faint: m,
    val accent: m,
    val danger: m,
    val shadow: m,
    val warning: m,
    val info: m,
    val idle: m,
)

/** The console's own tones for the Material roles that [AppColors] does not carry. */
data class AccentColors(
    val accentContainer: m,
    val onAccentContainer: m,
    val danger: m,
    val dangerContainer: m,
    val onDanger: m,
    val onDangerContainer: m,
    val success: m,
    val onSuccess: m,
    val ink: m,
    val warning: m,
    val info: m,
)
