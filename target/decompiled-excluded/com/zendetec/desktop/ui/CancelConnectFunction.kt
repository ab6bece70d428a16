package com.zendetec.desktop.ui

import com.zendetec.desktop.DriveBackupManager

/**
 * Adapts DriveBackupManager.cancelConnect to a no-argument callback for UI handlers.
 */
private class CancelConnectFunction(private val receiver: DriveBackupManager) : () -> Unit {
    fun callCancelConnect() {
        receiver.cancelConnect()
    }
    override fun invoke() = callCancelConnect()
}
