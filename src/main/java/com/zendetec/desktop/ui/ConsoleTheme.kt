package com.zendetec.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Holds the outline colour and stroke; both are fixed once constructed.
 */
internal class ConsoleTheme(
    val color: Color,
    val stroke: Stroke,
)
