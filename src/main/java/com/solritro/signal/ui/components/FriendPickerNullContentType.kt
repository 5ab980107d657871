/*
 * A content-type function that ignores its item and always returns null.
 */
package com.solritro.signal.ui.components

object FriendPickerNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
