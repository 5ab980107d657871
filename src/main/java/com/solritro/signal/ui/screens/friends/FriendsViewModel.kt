/*
 * Holds the friends screen state in a single StateFlow and turns user actions into
 * FriendsRepository calls. Each change to a friend (approve, nickname, remove, cancel,
 * permissions, block) calls loadFriends after success, so the list is refetched rather than edited
 * locally. The phone verification methods are suspend functions that the caller awaits directly;
 * they go straight to ApiService with the auth header and never touch uiState. Every state change
 * writes a copy of the current value, so fields not named in that copy keep their old contents.
 */
package com.solritro.signal.ui.screens.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.model.FriendPermissions
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.repository.AuthRepository
import com.solritro.signal.data.repository.FriendsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class FriendsViewModel @Inject constructor(
    private val friendsRepository: FriendsRepository,
    private val apiService: ApiService,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(FriendsUiState())
    val uiState: StateFlow<FriendsUiState> = _uiState.asStateFlow()

    /**
     * The cached list shows at once; the list then loads once when the view model is created.
     */
    init {
        _uiState.value = _uiState.value.copy(friends = friendsRepository.getCachedFriends())
        loadFriends()
    }

    fun loadFriends() {
        viewModelScope.launch {
            // Clearing error here is the only place a stale error goes away, so an error from an
            // earlier load or a permissions change stays until the next reload.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            friendsRepository.getFriends()
                .onSuccess { friends ->
                    _uiState.value = _uiState.value.copy(
                        friends = friends,
                        isLoading = false
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message
                    )
                }
        }
    }

    fun addFriend(inviteCode: String) {
        viewModelScope.launch {
            // Unlike loadFriends, this leaves error as it is; the outcome is reported through
            // addResult instead.
            _uiState.value = _uiState.value.copy(isLoading = true)

            friendsRepository.addFriend(inviteCode)
                .onSuccess {
                    // On success the dialog closes and addResult carries a fixed confirmation
                    // text.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        addResult = "בקשת חברות נשלחה!",
                        showAddDialog = false
                    )
                    // The reload sets isLoading back to true in its own coroutine, so the spinner
                    // returns until the fresh list arrives.
                    loadFriends()
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        addResult = error.message
                    )
                }
        }
    }

    fun approveFriend(friendRequestId: String) {
        viewModelScope.launch {
            // There is no failure handler here, so a failed approval changes no state and the UI
            // shows nothing. The same holds for updateNickname, removeFriend, cancelFriendRequest
            // and blockFriend.
            friendsRepository.approveFriend(friendRequestId)
                .onSuccess {
                    loadFriends()
                }
        }
    }

    fun updateNickname(friendId: String, nickname: String) {
        viewModelScope.launch {
            friendsRepository.updateNickname(friendId, nickname)
                .onSuccess {
                    loadFriends()
                }
        }
    }

    fun removeFriend(friendId: String) {
        viewModelScope.launch {
            friendsRepository.removeFriend(friendId)
                .onSuccess {
                    loadFriends()
                }
        }
    }

    /**
     * Returns the body's message only when the HTTP call succeeds and the body's success flag is
     * exactly true. A null body, a false flag, an error status or any exception all give null.
     */
    suspend fun requestPhoneVerification(): String? {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val response = apiService.requestPhoneVerification(authHeader, mapOf("action" to "generate"))
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.message
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null body counts as not verified, because null == true is false. Exceptions also give
     * false rather than propagating.
     */
    suspend fun checkPhoneVerified(): Boolean {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val response = apiService.checkPhoneVerified(authHeader)
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            false
        }
    }

    fun cancelFriendRequest(friendRequestId: String) {
        viewModelScope.launch {
            friendsRepository.cancelFriendRequest(friendRequestId)
                .onSuccess {
                    loadFriends()
                }
        }
    }

    fun updatePermissions(friendId: String, permissions: FriendPermissions) {
        viewModelScope.launch {
            friendsRepository.updatePermissions(friendId, permissions)
                .onSuccess {
                    loadFriends()
                }
                .onFailure { _uiState.value = _uiState.value.copy(error = it.message) }
        }
    }

    fun blockFriend(friendId: String, blocked: Boolean) {
        viewModelScope.launch {
            friendsRepository.blockFriend(friendId, blocked)
                .onSuccess {
                    loadFriends()
                }
        }
    }

    fun toggleAddDialog(show: Boolean) {
        // addResult is cleared on both opening and closing, so a message from an earlier attempt
        // does not appear in a newly opened dialog.
        _uiState.value = _uiState.value.copy(showAddDialog = show, addResult = null)
    }

    fun loadMyInviteCode() {
        viewModelScope.launch {
            // Nothing calls this automatically, and a failure leaves myInviteCode at its previous
            // value.
            friendsRepository.getInviteCode()
                .onSuccess { code ->
                    _uiState.value = _uiState.value.copy(myInviteCode = code)
                }
        }
    }

    fun clearResult() {
        _uiState.value = _uiState.value.copy(addResult = null)
    }

    fun findContacts(phoneNumbers: List<String>) {
        viewModelScope.launch {
            // contactsSearchDone stays false while a search runs and becomes true after either
            // outcome, so an empty result can be told apart from no search yet.
            _uiState.value = _uiState.value.copy(isSearchingContacts = true, contactsSearchDone = false)

            friendsRepository.findContacts(phoneNumbers)
                .onSuccess { contacts ->
                    _uiState.value = _uiState.value.copy(
                        foundContacts = contacts,
                        isSearchingContacts = false,
                        contactsSearchDone = true
                    )
                }
                .onFailure {
                    // On failure, foundContacts keeps the list from the previous search, so old
                    // matches can show beside contactsSearchDone = true.
                    _uiState.value = _uiState.value.copy(
                        isSearchingContacts = false,
                        contactsSearchDone = true
                    )
                }
        }
    }

    fun clearContactsSearch() {
        // Setting contactsSearchDone to false returns the screen to the no-search-yet state rather
        // than to an empty-result state.
        _uiState.value = _uiState.value.copy(foundContacts = emptyList(), contactsSearchDone = false)
    }
}
