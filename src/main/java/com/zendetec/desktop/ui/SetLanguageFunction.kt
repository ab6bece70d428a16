package com.zendetec.desktop.ui

import com.zendetec.desktop.EmulatorController

/**
 * Passes the chosen language string unchanged to EmulatorController.changeLanguage.
 */
private class SetLanguageFunction(private val receiver: EmulatorController) : (String) -> Unit {
    fun callSetLanguage(language: String) {
        receiver.changeLanguage(language)
    }
    override fun invoke(language: String) = callSetLanguage(language)
}
