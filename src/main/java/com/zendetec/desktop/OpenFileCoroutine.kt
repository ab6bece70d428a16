/*
 * Opens a non-null file as a game unless the welcome screen is showing.
 */
package com.zendetec.desktop

import java.io.File

private suspend fun EmulatorController.openFile(file: File?) {
    if (file != null && !welcomeScreenVisible) openGame(file)
}
