package com.zendetec.emulator

/**
 * Entrada da biblioteca local de jogos.
 */
data class LibraryEntry(
    val ref: String,
    val name: String,
    val addedAt: Long,
    val lastPlayed: Long?,
)
