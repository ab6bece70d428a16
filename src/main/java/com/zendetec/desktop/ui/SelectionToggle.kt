/*
 * Binds one cartridge to the shared selection-mode flag and key set as a no-argument callback that
 * hands all three to toggleItemState.
 */
package com.zendetec.desktop.ui

import androidx.compose.runtime.MutableState

internal class SelectionToggle(
    private val cartridge: Cartridge,
    private val selectionMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        toggleItemState(selectionMode, selectedKeys, cartridge)
    }
}
