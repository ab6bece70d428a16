/*
 * invoke delegates to callOpenPro, so an instance can go wherever a () -> Unit callback is
 * expected.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Another no-argument wrapper around EmulatorController.openProScreen.
 */
private class OpenProAction(private val receiver: EmulatorController) : () -> Unit {
    fun callOpenPro() {
        receiver.openProScreen()
    }
    override fun invoke() = callOpenPro()
}
