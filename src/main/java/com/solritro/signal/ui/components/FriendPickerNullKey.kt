package com.solritro.signal.ui.components

/**
 * Ignores its argument and always returns null, whatever item it receives.
 */
object FriendPickerNullKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
