package com.zendetec.desktop.ui

import androidx.compose.e.h.m

/**
 * Each field is one colour of type m; isDark is only a flag carried with the palette.
 */
data class AppColors(
    val isDark: Boolean,
    val background: m,
    val surface: m,
    val surfaceAlt: m,
    val ink: m,
    val muted: m,
    val faint: m,
    val accent: m,
    val danger: m,
    val divider: m,
    val errorContainer: m,
    val onErrorContainer: m,
    val placeholder: m,
)
