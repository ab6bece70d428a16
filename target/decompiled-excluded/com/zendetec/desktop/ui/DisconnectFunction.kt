package com.zendetec.desktop.ui

import com.zendetec.desktop.DriveBackupManager

/**
 * Adapts DriveBackupManager.disconnect to a no-argument callback.
 */
private class DisconnectFunction(private val receiver: DriveBackupManager) : () -> Unit {
    fun callDisconnect() {
        receiver.disconnect()
    }
    override fun invoke() = callDisconnect()
}
