/*
 * Groups a list of emoji strings under one name and icon.
 */
package com.solritro.signal.ui.components

data class EmojiCategory(val icon: String, val name: String, val emojis: List<String>)
