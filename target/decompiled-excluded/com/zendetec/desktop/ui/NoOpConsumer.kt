package com.zendetec.desktop.ui

/**
 * Callback that ignores its argument and always yields null.
 */
object NoOpConsumer : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
