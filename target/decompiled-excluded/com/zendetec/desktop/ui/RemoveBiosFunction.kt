package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Adapts EmulatorController.removeBios to a no-argument callback.
 */
private class RemoveBiosFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callRemoveBios() {
        receiver.removeBios()
    }
    override fun invoke() = callRemoveBios()
}
