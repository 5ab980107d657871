/*
 * Holds a DrawerState and exposes closing it as a suspending function value that takes a
 * CoroutineScope.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

// Closes the navigation drawer.
internal class CloseDrawerOnClose(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // close() animates the drawer shut and suspends until it is closed or the animation is
        // cancelled.
        this.drawerState.close()
    }
}
