/*
 * Wraps loadOffers on one EmulatorController as a zero-argument function, with the same owner,
 * name and signature as LoadOffersRef.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadOffersAltRef(owner: EmulatorController) : FunctionReferenceImpl(0, owner, EmulatorController::class.java, "loadOffers", "loadOffers()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as EmulatorController).loadOffers()
    }
}
