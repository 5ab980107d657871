package com.solritro.signal.ui.screens.chat

/**
 * Content type function that returns null for every item.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
