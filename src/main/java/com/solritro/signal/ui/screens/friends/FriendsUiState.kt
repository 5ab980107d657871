/*
 * Immutable snapshot of friends-screen state: the friend list, loading and error flags, the add
 * dialog and its result, an invite code, and contact search progress.
 */
package com.solritro.signal.ui.screens.friends

import com.solritro.signal.data.model.Friend
import com.solritro.signal.data.remote.FoundContact

/**
 * Every field has a default, so FriendsUiState() is an empty, idle state, and copy() can change
 * single fields.
 */
data class FriendsUiState(
    val friends: List<Friend> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val showAddDialog: Boolean = false,
    val addResult: String? = null,
    val myInviteCode: String? = null,
    val foundContacts: List<FoundContact> = emptyList(),
    val isSearchingContacts: Boolean = false,
    val contactsSearchDone: Boolean = false
)
