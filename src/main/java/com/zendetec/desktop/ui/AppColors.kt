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
    val errorContainer: Color,
    val onErrorContainer: Color,
    val placeholder: Color,
)

/** The console's own tones for the Material roles that [AppColors] does not carry. */
data class AccentColors(
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val surfaceVariant: Color,
    val surfaceContainerHigh: Color,
    val outline: Color,
    val outlineVariant: Color,
    val lightSecondary: Color,
)
