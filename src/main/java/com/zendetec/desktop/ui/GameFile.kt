package com.zendetec.desktop.ui

import com.zendetec.desktop.DesktopGame
import java.net.URI

/** A game file with its URI, display name and desktop game. */
data class GameFile(val path: URI, val name: String, val desktop: DesktopGame)
