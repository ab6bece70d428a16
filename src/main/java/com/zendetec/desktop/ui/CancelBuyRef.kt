package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to cancelPayment; equality follows the owner and name given to
 * FunctionReferenceImpl.
 */
internal class CancelBuyRef(owner: EmulatorController) : FunctionReferenceImpl(0, owner, EmulatorController::class.java, "cancelPayment", "cancelPayment()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as EmulatorController).cancelPayment()
    }
}
