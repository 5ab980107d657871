package com.solritro.signal.ui.screens.chat

/**
 * Key function that returns null for every item.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
