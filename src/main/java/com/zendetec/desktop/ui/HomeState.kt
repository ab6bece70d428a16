package com.zendetec.desktop.ui

/** The screen content: a [LibraryGame] per game, plus loading/error status. */
data class HomeState(
    val games: List<LibraryGame> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    /** The search query the list is filtered by, or null. */
    val filter: String? = null,
)
