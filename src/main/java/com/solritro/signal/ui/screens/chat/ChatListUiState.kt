/*
 * Immutable snapshot of the chat list screen, combining conversations, friends, profile details
 * and user search results with loading, searching and error flags.
 */
package com.solritro.signal.ui.screens.chat

import com.solritro.signal.data.model.ChatConversation
import com.solritro.signal.data.model.Friend
import com.solritro.signal.data.model.SearchedUser

/**
 * Every field has a default, so ChatListUiState() is a valid empty starting state.
 */
data class ChatListUiState(
    val conversations: List<ChatConversation> = emptyList(),
    val friends: List<Friend> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val isAdmin: Boolean = false,
    val displayName: String = "",
    val avatarUrl: String? = null,
    val searchResults: List<SearchedUser> = emptyList(),
    val isSearching: Boolean = false
)
