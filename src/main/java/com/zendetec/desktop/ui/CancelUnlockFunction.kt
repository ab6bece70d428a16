/*
 * Exposes EmulatorController.cancelUnlock as a () -> Unit value, and invoke simply forwards to
 * callCancelUnlock.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

private class CancelUnlockFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callCancelUnlock() {
        receiver.cancelUnlock()
    }
    override fun invoke() = callCancelUnlock()
}
