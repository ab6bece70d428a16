package com.zendetec.desktop

/** Referência de método `controller::backToLibrary` como função. */
private class BackToLibraryReference(private val controller: EmulatorController) : () -> Unit {
    override fun invoke() = controller.backToLibrary()
}
