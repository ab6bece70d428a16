package com.zendetec.desktop.ui

/**
 * Always returns null, whatever the argument.
 */
object NullResultB : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
