package com.zendetec.desktop.ui

import com.zendetec.emulator.SlotInfo

class GridItemTypeLookup(
    private val contentType: Function1<SlotInfo, Any?>,
    private val items: List<SlotInfo>,
) : (Int) -> Any? {
    /**
     * Content type for the grid item at index; may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
