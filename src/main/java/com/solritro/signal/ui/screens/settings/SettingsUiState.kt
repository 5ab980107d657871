/*
 * Settings screen state, starting as loading with default settings, not saving.
 */
package com.solritro.signal.ui.screens.settings

import com.solritro.signal.data.remote.UserSettings

data class SettingsUiState(
    val settings: UserSettings = UserSettings(),
    val isLoading: Boolean = true,
    val isSaving: Boolean = false
)
