package com.zendetec.desktop.ui

/**
 * A game in the library.
 * @property game the underlying [GameFile].
 * @property addedAt when it was added to the library.
 * @property lastPlayed when it was last played, or null if never.
 */
data class LibraryGame(
    val game: GameFile,
    val addedAt: Long,
    val lastPlayed: Long?,
)
