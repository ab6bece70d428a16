package com.zendetec.desktop

/** Referência de método `controller::backFromKeyMapping` como função. */
private class BackFromKeyMappingReference(private val controller: EmulatorController) : () -> Unit {
    override fun invoke() = controller.backFromKeyMapping()
}
