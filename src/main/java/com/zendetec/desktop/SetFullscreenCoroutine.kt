/*
 * Switches window placement between fullscreen and floating, so leaving fullscreen always gives
 * Floating, never Maximized.
 */
package com.zendetec.desktop

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

private suspend fun WindowState.setFullscreen(full: Boolean) {
    placement = if (full) WindowPlacement.Fullscreen else WindowPlacement.Floating
}
