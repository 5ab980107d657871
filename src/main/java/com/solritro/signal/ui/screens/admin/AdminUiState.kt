/*
 * Immutable snapshot of the admin screen, replaced by copy on each update, whose defaults describe
 * the state before anything has loaded.
 */
package com.solritro.signal.ui.screens.admin

import com.solritro.signal.data.remote.AdminStats
import com.solritro.signal.data.remote.AdminUser

data class AdminUiState(
    val stats: AdminStats? = null,
    val users: List<AdminUser> = emptyList(),
    val latestVersionCode: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isAdmin: Boolean = false
)
