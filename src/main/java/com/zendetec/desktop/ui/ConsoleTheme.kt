package com.zendetec.desktop.ui

import androidx.compose.e.h.b.k

/**
 * Holds a value with a timestamp; both are fixed once constructed.
 */
internal class ConsoleTheme(
    val timestamp: Long,
    val value: k,
)
