/*
 * Wraps showRestore on one EmulatorController as a zero-argument function; invoke casts the stored
 * receiver and calls showRestore.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowRestoreRef(owner: EmulatorController) : FunctionReferenceImpl(0, owner, EmulatorController::class.java, "showRestore", "showRestore()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as EmulatorController).showRestore()
    }
}
