package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Adapts EmulatorController.openProScreen to a no-argument callback for UI handlers.
 */
private class OpenProFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callOpenPro() {
        receiver.openProScreen()
    }
    override fun invoke() = callOpenPro()
}
