/*
 * Backs the chat list screen by keeping one ChatListUiState in a StateFlow. At construction it
 * fills that state from cached conversations, friends and profile, then starts concurrent fetches
 * from the repositories and ApiService on viewModelScope. Profile data from both the local store
 * and the server is written to ProfileCache, and the state takes name, avatar and admin flag only
 * by collecting that cache. Conversations are fetched again every ten seconds and after a delete,
 * a new conversation or a new group. Search, start and create actions report back through the same
 * state or through callbacks.
 */
package com.solritro.signal.ui.screens.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.repository.AuthRepository
import com.solritro.signal.data.repository.ChatRepository
import com.solritro.signal.data.repository.FriendsRepository
import com.solritro.signal.data.repository.ProfileCache
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class ChatListViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val friendsRepository: FriendsRepository,
    private val authRepository: AuthRepository,
    private val profileCache: ProfileCache,
    private val apiService: ApiService
) : ViewModel() {

    /**
     * Every update copies the current value and changes only its own fields, so fields set by
     * other coroutines are kept.
     */
    private val _uiState = MutableStateFlow(ChatListUiState())
    val uiState: StateFlow<ChatListUiState> = _uiState.asStateFlow()

    init {
        // Show cached conversations instantly
        val cached = chatRepository.getCachedConversations()
        if (cached.isNotEmpty()) {
            _uiState.value = _uiState.value.copy(conversations = cached)
        }
        // Show cached friends instantly
        val cachedFriends = friendsRepository.getCachedFriends()
        // Uses the same filter as loadFriendsInternal, so the cached and fresh lists show the same
        // subset: no pending and no blocked friends.
        if (cachedFriends.isNotEmpty()) {
            _uiState.value = _uiState.value.copy(
                friends = cachedFriends.filter { !it.isPending && !it.permissions.isBlocked }
            )
        }
        // Load cached profile for instant display
        loadCachedProfile()
        // Observe profile cache for real-time updates
        observeProfileCache()
        // Fetch fresh data from API in background
        viewModelScope.launch { loadConversationsInternal() }
        // These three fetches run in separate coroutines, so they can finish in any order, and
        // each writes only its own fields.
        viewModelScope.launch { loadFriendsInternal() }
        viewModelScope.launch { loadProfileInternal() }
        // Poll conversations periodically for updates
        startConversationsPolling()
    }

    private fun startConversationsPolling() {
        viewModelScope.launch {
            while (isActive) {
                // The delay comes before the fetch, so the first poll runs ten seconds after init.
                // The loop stops when viewModelScope is cancelled, and a failed poll is skipped
                // without changing the state.
                delay(10_000)
                val result = chatRepository.getConversations()
                result.onSuccess { conversations ->
                    _uiState.value = _uiState.value.copy(conversations = conversations)
                }
            }
        }
    }

    /**
     * Load cached display name, avatar and admin status into profile cache for instant UI display.
     */
    private fun loadCachedProfile() {
        viewModelScope.launch {
            // Reads the current value of each stored flow in turn, so the cached name, avatar and
            // admin flag are taken as one snapshot.
            val displayName = authRepository.displayName.first()
            val avatarUrl = authRepository.avatarUrl.first()
            val isAdmin = authRepository.isAdmin.first()
            // Writes to the cache only when there is a name or an avatar. A null name is sent as
            // an empty string: a null name with avatar "a" becomes updateFromServer("", "a",
            // isAdmin).
            if (!displayName.isNullOrEmpty() || avatarUrl != null) {
                profileCache.updateFromServer(
                    displayName = displayName ?: "",
                    avatarUrl = avatarUrl,
                    isAdmin = isAdmin
                )
            }
        }
    }

    /**
     * Observe ProfileCache flow for instant updates when name/avatar/admin changes.
     */
    private fun observeProfileCache() {
        viewModelScope.launch {
            // A local avatar URI, when present, takes precedence over the remote avatar URL.
            profileCache.profile.collect { cached ->
                _uiState.value = _uiState.value.copy(
                    isAdmin = cached.isAdmin,
                    displayName = cached.displayName,
                    avatarUrl = cached.localAvatarUri?.toString() ?: cached.avatarUrl
                )
            }
        }
    }

    fun loadConversations() {
        viewModelScope.launch { loadConversationsInternal() }
    }

    private suspend fun loadConversationsInternal() {
        // Don't show loading spinner if we already have cached data
        _uiState.value = _uiState.value.copy(isLoading = _uiState.value.conversations.isEmpty(), error = null)
        val result = chatRepository.getConversations()
        result
            .onSuccess { conversations ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    conversations = conversations
                )
            }
            .onFailure { error ->
                // Only show error if we have no cached data to display
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = if (_uiState.value.conversations.isEmpty()) error.message else null
                )
            }
    }

    private suspend fun loadFriendsInternal() {
        // On failure nothing changes, so the cached friends stay on screen.
        friendsRepository.getFriends().onSuccess { friends ->
            _uiState.value = _uiState.value.copy(
                friends = friends.filter { !it.isPending && !it.permissions.isBlocked }
            )
        }
    }

    fun loadProfile() {
        viewModelScope.launch { loadProfileInternal() }
    }

    private suspend fun loadProfileInternal() {
        try {
            // The same auth header from chatRepository is used by createGroup for its ApiService
            // call.
            val authHeader = chatRepository.getAuthHeader()
            val response = apiService.getProfile(authHeader)
            if (response.isSuccessful) {
                val body = response.body()
                // The cache and the stored profile change only when the body reports success and
                // contains a user. Otherwise the cached profile stays as it is.
                if (body?.success == true && body.user != null) {
                    // Update ProfileCache so observers get the new profile
                    profileCache.updateFromServer(
                        displayName = body.user.displayName,
                        avatarUrl = body.user.avatarUrl,
                        isAdmin = body.user.isAdmin
                    )
                    // Also save the profile through AuthRepository
                    authRepository.saveProfileCache(
                        displayName = body.user.displayName,
                        avatarUrl = body.user.avatarUrl,
                        isAdmin = body.user.isAdmin
                    )
                }
            }
        } catch (e: Exception) {
            // Ignore profile load errors in ChatListViewModel
        }
    }

    fun deleteConversation(conversationId: String) {
        viewModelScope.launch {
            // On failure the list is not reloaded and no error is shown.
            val result = chatRepository.deleteConversation(conversationId)
            result.onSuccess {
                // Reload conversations after successful delete
                loadConversations()
            }
        }
    }

    fun searchUsers(query: String) {
        // Queries shorter than two characters clear the results without a request. For example,
        // "a" gives an empty list and isSearching false.
        if (query.length < 2) {
            _uiState.value = _uiState.value.copy(searchResults = emptyList(), isSearching = false)
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSearching = true)
            val result = chatRepository.searchUsers(query)
            result
                .onSuccess { users ->
                    _uiState.value = _uiState.value.copy(
                        isSearching = false,
                        searchResults = users
                    )
                }
                .onFailure {
                    // A failed search clears the earlier results instead of keeping them.
                    _uiState.value = _uiState.value.copy(
                        isSearching = false,
                        searchResults = emptyList()
                    )
                }
        }
    }

    fun startConversation(targetUserId: String, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            val result = chatRepository.startConversation(targetUserId)
            result
                .onSuccess { response ->
                    loadConversations() // Refresh list
                    // loadConversations launches its own coroutine, so the callback runs without
                    // waiting for the refreshed list.
                    onSuccess(response.conversationId)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(error = error.message)
                }
        }
    }

    fun createGroup(name: String, memberIds: List<String>, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                // The request body is a map with a "name" key and a "memberIds" key holding the
                // list as given.
                val body = mapOf("name" to name, "memberIds" to memberIds)
                val response = apiService.createGroup(authHeader, body)
                if (response.isSuccessful) {
                    loadConversations()
                    // The callback is passed an empty string, not a conversation id. An
                    // unsuccessful response or an exception calls neither the callback nor sets an
                    // error.
                    onSuccess("")
                }
            } catch (_: Exception) {
            }
        }
    }
}
