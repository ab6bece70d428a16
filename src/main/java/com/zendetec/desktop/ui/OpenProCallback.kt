/*
 * Does the same as OpenProAction: invoke routes through callOpenProAlt to the controller's
 * openProScreen, with no arguments.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Yet another no-argument wrapper calling EmulatorController.openProScreen.
 */
private class OpenProCallback(private val receiver: EmulatorController) : () -> Unit {
    fun callOpenProAlt() {
        receiver.openProScreen()
    }
    override fun invoke() = callOpenProAlt()
}
