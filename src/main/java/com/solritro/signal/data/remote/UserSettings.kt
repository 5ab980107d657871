/*
 * Holds privacy, notification and accessibility preferences for one user as an immutable value.
 */
package com.solritro.signal.data.remote

/**
 * All fields have defaults, so the empty constructor gives friends-only visibility and messaging
 * with every notification option on.
 */
data class UserSettings(
    val onlineVisibility: String = "friends",
    val messagePermission: String = "friends",
    val findByPhone: String = "everyone",
    val signalPermission: String = "all_friends",
    val onlyVerifiedCanMessage: Boolean = false,
    val onlyVerifiedCanAdd: Boolean = false,
    val notificationSound: Boolean = true,
    val notificationVibrate: Boolean = true,
    val notificationPreview: Boolean = true,
    val textSize: String = "normal",
    val highContrast: Boolean = false,
    val reduceAnimations: Boolean = false
)
