package com.zendetec.desktop

/** How the game list is presented. */
internal enum class ViewMode { CARTRIDGES, LIST }
