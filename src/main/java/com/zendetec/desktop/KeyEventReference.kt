/*
 * Adapts EmulatorController.handleKeyEvent into a (KeyEvent) -> Boolean function, passing each
 * event and its result straight through.
 */
package com.zendetec.desktop

import androidx.compose.ui.input.key.KeyEvent

/** Referência de método `controller::handleKeyEvent` como função. */
private class KeyEventReference(private val controller: EmulatorController) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = controller.handleKeyEvent(event)
}
