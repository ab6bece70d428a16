package com.zendetec.desktop

/** How the game list is presented. */
enum class ViewMode { CARTRIDGES, LIST }
