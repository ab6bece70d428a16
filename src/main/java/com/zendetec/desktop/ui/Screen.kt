package com.zendetec.desktop.ui

/**
 * The in-game menu's views: main, save and load.
 */
enum class Screen {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries.
     */
    MAIN,
    SAVE,
    LOAD,
}
