/*
 * Builds the lazy-grid entry at a given position: it picks the cartridge and creates a remembered
 * selection toggle. It offers the key-select callback only to highlighted items, then calls
 * showGameRow. The row's card content is a HomeCardContent built from the same selectionMode,
 * selectedKeys and selectedIds, so grid rows and cards read and update one shared selection.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

class LazyGridItems(
    private val cartridges: List<Cartridge>,
    private val onOpenItem: (GameFile) -> Unit,
    private val onSelectItem: (GameFile) -> Unit,
    private val onSelectForKey: (((GameFile) -> Unit))?,
    private val selectionMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
    private val highlightNames: Set<String>,
    private val coverFileOf: (GameFile) -> File?,
    private val baseIndex: Int,
    private val selectedIds: Set<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within cartridges, or the list lookup throws.
        val cartridgeFor = cartridges[index]
        // Keyed only on the cartridge; the toggle holds the state objects themselves and reads
        // their current values when invoked.
        val onItemToggleSelection: () -> Unit = remember(cartridgeFor) {
            SelectionToggle(
                cartridgeFor,
                selectionMode,
                selectedKeys
            )
        }
        // Only offered for items whose lower-cased name is in highlightNames
        val selectForKey =
            if (onSelectForKey != null && highlightNames.contains(
                    cartridgeFor.gameFile.name.lowercase()
                )
            ) onSelectForKey else null
        showGameRow(
            cartridge = cartridgeFor,
            onOpenItem = onOpenItem,
            onSelectItem = onSelectItem,
            onItemToggleSelection = onItemToggleSelection,
            onSelectForKey = selectForKey,
            itemContent = { onSelect: () -> Unit ->
                HomeCardContent(
                    cartridgeFor,
                    coverFileOf,
                    baseIndex,
                    highlightNames,
                    selectedIds,
                    onOpenItem,
                    selectionMode,
                    selectedKeys
                )(onSelect)
            }
        )
    }
}
