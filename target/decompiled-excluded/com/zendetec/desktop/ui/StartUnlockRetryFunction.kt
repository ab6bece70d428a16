package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Also calls plain startUnlock, with no extra retry handling of its own.
 */
private class StartUnlockRetryFunction(private val receiver: EmulatorController) : () -> Unit {
    fun callStartUnlockRetry() {
        receiver.startUnlock()
    }
    override fun invoke() = callStartUnlockRetry()
}
