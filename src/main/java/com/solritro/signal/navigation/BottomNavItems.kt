/*
 * Holds four of the Screen objects as one shared list, in this fixed order.
 */
package com.solritro.signal.navigation

val bottomNavItems = listOf(Screen.ChatList, Screen.Emergency, Screen.Friends, Screen.Guardian)
