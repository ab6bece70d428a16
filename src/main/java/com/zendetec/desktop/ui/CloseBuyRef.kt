/*
 * Wraps closeBuy on one EmulatorController as a zero-argument function; invoke casts the stored
 * receiver and calls it.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseBuyRef(owner: EmulatorController) : FunctionReferenceImpl(0, owner, EmulatorController::class.java, "closeBuy", "closeBuy()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as EmulatorController).closeBuy()
    }
}
