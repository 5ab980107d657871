package com.solritro.signal.ui.screens.emergency

import com.solritro.signal.data.model.Friend

/**
 * Flags default false and messages null, so EmergencyUiState() starts idle.
 */
data class EmergencyUiState(
    val friends: List<Friend> = emptyList(),
    val isSendingSOS: Boolean = false,
    val sosActive: Boolean = false,
    val isSendingImOk: Boolean = false,
    val statusMessage: String? = null,
    val error: String? = null
)
