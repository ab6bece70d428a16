package com.zendetec.emulator

/** Um código de cheat de um jogo; [enabled] diz se está ligado. */
data class CheatCode(
    val id: String,
    val title: String,
    val code: String,
    val enabled: Boolean,
)
