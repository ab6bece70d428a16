package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Adapts EmulatorController.startUnlock to a no-argument callback for UI handlers.
 */
private class StartUnlockFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callStartUnlock() {
        receiver.startUnlock()
    }
    override fun invoke() = callStartUnlock()
}
