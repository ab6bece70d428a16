package com.zendetec.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Gives composables access to the app's colours as provided in the current composition.
 */
object AppTheme {
    /**
     * Reads the palette from LocalColorScheme, so callers see whatever the nearest provider
     * supplies.
     */
    val colors: AppColors
        @Composable
        @ReadOnlyComposable
        get() = LocalColorScheme.current
}
