/*
 * Renders one home-grid card for a cartridge by deriving its cover, highlight and selection flags
 * and passing them with two click actions to showGameCard. Both actions read selectionMode when
 * clicked, not when built, so while selection mode is on a click goes to updateSelectedItems
 * instead of opening the game or calling onSelect. Each action is remembered, keyed on the
 * selection snapshot, the cartridge and its callback.
 */
package com.zendetec.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

internal class HomeCardContent(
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
        // The file name is lower-cased before lookup, so only lower-case entries in highlightNames
        // can ever match.
        val isHighlighted = highlightNames.contains(cartridge.gameFile.name.lowercase())
        val isSelectionMode = selectionMode.value
        // Selection is keyed by the file's URI string, not its name.
        val isSelected = selectedIds.contains(cartridge.gameFile.uri.toString())
        // selectedIds is a key because the action captures that set; without it a later click
        // would pass an outdated set to updateSelectedItems. selectionMode needs no key because it
        // is a state holder read on each click.
        val openItem: () -> Unit = remember(selectedIds, cartridge, onOpen) {
            CardOpenAction(
                cartridge,
                onOpen,
                selectionMode,
                selectedIds,
                selectedKeys
            )
        }
        val selectItem: () -> Unit = remember(selectedIds, cartridge, onSelect) {
            CardSelectAction(
                cartridge,
                onSelect,
                selectionMode,
                selectedIds,
                selectedKeys
            )
        }
        showGameCard(
            cartridge = cartridge,
            coverFile = cover,
            index = index,
            isHighlighted = isHighlighted,
            isSelectionMode = isSelectionMode,
            isSelected = isSelected,
            onOpenItem = openItem,
            onSelectItem = selectItem
        )
    }

    /**
     * Open-click handler: in selection mode it passes the captured set, state and cartridge on,
     * otherwise it opens the game file.
     */
    private class CardOpenAction(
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
     * Same selection-mode branch as CardOpenAction, but outside selection mode it calls the
     * no-argument onSelect.
     */
    private class CardSelectAction(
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
