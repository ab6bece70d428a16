package com.zendetec.desktop.ui

import com.zendetec.emulator.SlotInfo

class GridItemKeyLookup(
    private val key: Function1<SlotInfo, Any>,
    private val items: List<SlotInfo>,
) : (Int) -> Any {
    /**
     * Key for the grid item at index; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
