package com.zendetec.desktop.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The outline [ConsoleOutline] draws, with the size its drawing is proportioned for. */
enum class ActionButtonState(val width: Dp, val height: Dp) {
    GBA(132.dp, 76.dp),
    GBC(80.dp, 128.dp),
    NES(132.dp, 64.dp),
    PHONE(60.dp, 120.dp),
}
