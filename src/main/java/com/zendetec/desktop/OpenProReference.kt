package com.zendetec.desktop

/** Referência de método `controller::openProScreen` como função. */
private class OpenProReference(private val controller: EmulatorController) : () -> Unit {
    override fun invoke() = controller.openProScreen()
}
