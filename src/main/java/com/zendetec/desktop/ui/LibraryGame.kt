package com.zendetec.desktop.ui

import com.zendetec.desktop.DesktopGame

/**
 * A game in the library.
 * @property rom the underlying [GameFile].
 * @property addedAt when it was added to the library.
 * @property lastPlayed when it was last played, or null if never.
 */
data class LibraryGame(
    val rom: GameFile,
    val addedAt: Long,
    val lastPlayed: Long?,
)

/** The library screen's entry for a game of the controller's list. */
fun fromEntry(game: DesktopGame): LibraryGame =
    LibraryGame(GameFile(game.file.toURI(), game.name, game), game.addedAt, game.lastPlayed)
