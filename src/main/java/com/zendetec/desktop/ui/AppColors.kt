package com.zendetec.desktop.ui

import androidx.compose.ui.graphics.Color

/**
 * Each field is one colour of type Color; dark is only a flag carried with the palette.
 */
data class AppColors(
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val danger: Color,
    val divider: Color,
    val warning: Color,
    val info: Color,
    val placeholder: Color,
)

/** The console's own tones for the Material roles that [AppColors] does not carry. */
data class AccentColors(
    val accentContainer: Color,
    val onAccentContainer: Color,
    val danger: Color,
    val dangerContainer: Color,
    val onDanger: Color,
    val onDangerContainer: Color,
    val success: Color,
    val onSuccess: Color,
    val ink: Color,
    val warning: Color,
    val info: Color,
)
