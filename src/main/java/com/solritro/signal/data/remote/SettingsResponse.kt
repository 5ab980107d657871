package com.solritro.signal.data.remote

// Settings
data class SettingsResponse(
    val success: Boolean,
    val settings: UserSettings? = null
)
