package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Calls the same startUnlock as StartUnlockFunction, exposed as a separate callback.
 */
private class StartUnlockAltFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callStartUnlockAlt() {
        receiver.startUnlock()
    }
    override fun invoke() = callStartUnlockAlt()
}
