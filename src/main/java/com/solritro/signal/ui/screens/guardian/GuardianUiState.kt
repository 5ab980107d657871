/*
 * Immutable state for a guardian screen, holding friends, session status and PIN status.
 */
package com.solritro.signal.ui.screens.guardian

import com.solritro.signal.data.model.Friend

/**
 * The defaults describe an inactive state with no session and an unverified PIN.
 */
data class GuardianUiState(
    val friends: List<Friend> = emptyList(),
    val isActive: Boolean = false,
    val sessionId: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val pinVerified: Boolean = false,
    val statusMessage: String? = null
)
