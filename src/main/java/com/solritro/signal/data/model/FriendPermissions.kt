/*
 * Holds per-friend switches for which alerts are allowed, plus a daily signal cap; location and
 * guardian listening default to off.
 */
package com.solritro.signal.data.model

data class FriendPermissions(
    val canRing: Boolean = true,
    val canVibrate: Boolean = true,
    val canFlashScreen: Boolean = true,
    val canFlashLight: Boolean = true,
    val canViewLocation: Boolean = false,
    val canListenGuardian: Boolean = false,
    val maxSignalsPerDay: Int = 10,
    val isBlocked: Boolean = false
)
