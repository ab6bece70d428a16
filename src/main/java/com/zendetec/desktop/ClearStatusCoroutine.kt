package com.zendetec.desktop

import kotlinx.coroutines.delay

/** Limpa a mensagem de status após 2,5 s, se ela ainda for a mesma. */
internal suspend fun EmulatorController.dismissNotice(message: String) {
    // The message is compared afterwards, so a newer message shown during the delay is kept.
    delay(2500L)
    if (statusMessage == message) statusMessage = null
}
