package com.zendetec.desktop.ui

class IndexedItemMapperD(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The argument must be a Number, or the cast throws; an index outside items throws.
        val index = (value as Number).toInt()
        return mapper(items[index])
    }
}
