/*
 * Runs the given action only while the controller's exitRequested flag is set.
 */
package com.zendetec.desktop

private suspend fun EmulatorController.runIfExitRequested(action: () -> Unit) {
    if (exitRequested) action()
}
