/*
 * Feeds an admin screen by loading statistics and the user list into one observable state, and
 * sends delete or suspend actions for a chosen user. Both loads start at construction in separate
 * coroutines. Each one writes by copying the latest state, so fields set by the other load are
 * kept. Stats come from the repository as a Result, while the user list and actions call the API
 * directly with an auth header.
 */
package com.solritro.signal.ui.screens.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.repository.AuthRepository
import com.solritro.signal.data.repository.SignalRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AdminViewModel @Inject constructor(
    private val signalRepository: SignalRepository,
    private val apiService: ApiService,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())
    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()

    init { loadStats(); loadUsers() }

    fun loadStats() {
        viewModelScope.launch {
            // Clears any earlier error before the request; the user list load never sets isLoading
            // or error.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // isAdmin becomes true only after a successful stats load, and nothing here sets it
            // back to false.
            signalRepository.getAdminStats()
                .onSuccess { _uiState.value = _uiState.value.copy(stats = it, isLoading = false, isAdmin = true) }
                .onFailure { _uiState.value = _uiState.value.copy(isLoading = false, error = it.message) }
        }
    }

    fun loadUsers() {
        viewModelScope.launch {
            try {
                val header = authRepository.getAuthHeader()
                val response = apiService.getAdminUsers(header)
                if (response.isSuccessful) {
                    // A non-success HTTP status, a null body or success = false leaves users and
                    // latestVersionCode as they were.
                    response.body()?.let { body ->
                        if (body.success) {
                            _uiState.value = _uiState.value.copy(
                                users = body.users,
                                latestVersionCode = body.latestVersionCode
                            )
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    fun deleteUser(targetUserId: String) {
        viewModelScope.launch {
            try {
                val header = authRepository.getAuthHeader()
                apiService.manageUser(header, mapOf("targetUserId" to targetUserId, "action" to "delete"))
                // These reloads launch their own coroutines and run whatever the manageUser
                // response was; stats reload only after a delete.
                loadUsers()
                loadStats()
            } catch (_: Exception) {}
        }
    }

    fun suspendUser(targetUserId: String) {
        viewModelScope.launch {
            try {
                val header = authRepository.getAuthHeader()
                apiService.manageUser(header, mapOf("targetUserId" to targetUserId, "action" to "suspend"))
                loadUsers()
            } catch (_: Exception) {}
        }
    }
}
