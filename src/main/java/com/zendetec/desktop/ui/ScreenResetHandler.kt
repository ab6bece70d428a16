package com.zendetec.desktop.ui

import androidx.compose.d.K
import com.zendetec.desktop.EmulatorController

/**
 * Clears the controller's pressed action when disposed.
 */
class ScreenResetHandler(
    private val controller: EmulatorController,
) : K {
    /**
     * Sets the pressed action to null rather than leaving the last one set.
     */
    override fun a() {
        controller.setPressedAction(null)
    }
}
