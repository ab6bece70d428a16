package com.zendetec.desktop.ui

/**
 * Always returns null, whatever the argument.
 */
object NullResultA : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
