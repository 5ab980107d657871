/*
 * Holds a DrawerState and exposes opening it as a suspending function value that takes a
 * CoroutineScope.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

// Opens the navigation drawer.
internal class OpenDrawer(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // open() animates the drawer out and suspends until it is open or the animation is
        // cancelled.
        this.drawerState.open()
    }
}
