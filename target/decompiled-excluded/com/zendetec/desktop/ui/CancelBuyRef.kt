package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to cancelBuy; equality follows the owner and name given to
 * FunctionReferenceImpl.
 */
internal class CancelBuyRef(owner: EmulatorController) : FunctionReferenceImpl(0, owner, EmulatorController::class.java, "cancelBuy", "cancelBuy()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as EmulatorController).cancelBuy()
    }
}
