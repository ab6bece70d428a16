package com.zendetec.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/** Remove o listener de foco da janela ao ser descartado. */
private class FocusListenerRemover(
    private val window: FrameWindowScope,
    private val listener: WindowFocusAdapter,
) : DisposableEffectResult {
    override fun dispose() {
        // Must get the same adapter instance that was added, or the listener stays registered.
        window.window.removeWindowFocusListener(listener)
    }
}
