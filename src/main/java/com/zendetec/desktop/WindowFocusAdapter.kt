package com.zendetec.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Avisa o controlador quando a janela perde ou ganha o foco. */
internal class WindowFocusAdapter(
    private val controller: EmulatorController,
) : WindowAdapter() {
    /**
     * AWT may pass a null event here; it is never read.
     */
    override fun windowLostFocus(e: WindowEvent?) = controller.onWindowBlur()

    override fun windowGainedFocus(e: WindowEvent?) = controller.onWindowFocus()
}
