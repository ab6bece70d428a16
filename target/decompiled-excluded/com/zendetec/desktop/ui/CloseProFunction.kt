package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Adapts EmulatorController.closePro to a no-argument callback for UI handlers.
 */
private class CloseProFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callClosePro() {
        receiver.closePro()
    }
    override fun invoke() = callClosePro()
}
