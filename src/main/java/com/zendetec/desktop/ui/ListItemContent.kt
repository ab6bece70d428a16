/*
 * Renders one list entry for a cartridge with a menu. It derives the cover, highlight and
 * selection flags and passes them with two click actions to showGameCardWithMenu. onSelect is also
 * handed over as the menu slot. Both actions read selectionMode when clicked, so in selection mode
 * either click goes to updateSelectedItems instead of opening the game or calling onSelect.
 */
package com.zendetec.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

internal class ListItemContent(
    private val cartridge: Cartridge,
    private val coverFile: (GameFile) -> File?,
    private val index: Int,
    private val highlightNames: Set<String>,
    private val selectedIds: Set<String>,
    private val onOpen: (GameFile) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(onSelect: () -> Unit) {
        val cover = coverFile(cartridge.gameFile)
        // Names are lower-cased before lookup, so highlightNames must hold lower-case names for a
        // match.
        val isHighlighted = highlightNames.contains(cartridge.gameFile.name.lowercase())
        val isSelectionMode = selectionMode.value
        // Selection membership uses the URI string as key.
        val isSelected = selectedIds.contains(cartridge.gameFile.uri.toString())
        // Rebuilt whenever the selectedIds snapshot changes, because the action captures that set
        // and would otherwise hand an outdated one to updateSelectedItems.
        val openItem: () -> Unit = remember(selectedIds, cartridge, onOpen) {
            ListOpenAction(
                cartridge,
                onOpen,
                selectionMode,
                selectedIds,
                selectedKeys
            )
        }
        // Also keyed on onSelect, so a new menu callback from the caller replaces the captured
        // one.
        val selectItem: () -> Unit = remember(selectedIds, cartridge, onSelect) {
            ListSelectAction(
                cartridge,
                onSelect,
                selectionMode,
                selectedIds,
                selectedKeys
            )
        }
        // The raw onSelect goes to menuSlot, so the menu opens without the selection-mode check
        // that selectItem applies.
        showGameCardWithMenu(
            cartridge = cartridge,
            coverFile = cover,
            index = index,
            isHighlighted = isHighlighted,
            isSelectionMode = isSelectionMode,
            isSelected = isSelected,
            onOpenItem = openItem,
            onSelectItem = selectItem,
            menuSlot = onSelect
        )
    }

    /**
     * In selection mode it forwards the captured set, state and cartridge; otherwise it opens the
     * game file.
     */
    private class ListOpenAction(
        private val cartridge: Cartridge,
        private val onOpen: (GameFile) -> Unit,
        private val selectionMode: MutableState<Boolean>,
        private val selectedIds: Set<String>,
        private val selectedKeys: MutableState<Set<String>>
    ) : () -> Unit {
        override fun invoke() {
            if (selectionMode.value) updateSelectedItems(
                selectedIds,
                selectedKeys,
                cartridge
            ) else onOpen(cartridge.gameFile)
        }
    }

    /**
     * Same branch as ListOpenAction, but outside selection mode it calls onSelect.
     */
    private class ListSelectAction(
        private val cartridge: Cartridge,
        private val onSelect: () -> Unit,
        private val selectionMode: MutableState<Boolean>,
        private val selectedIds: Set<String>,
        private val selectedKeys: MutableState<Set<String>>
    ) : () -> Unit {
        override fun invoke() {
            if (selectionMode.value) updateSelectedItems(
                selectedIds,
                selectedKeys,
                cartridge
            ) else onSelect()
        }
    }
}
