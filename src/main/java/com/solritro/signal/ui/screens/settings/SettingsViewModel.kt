/*
 * Holds the settings screen's state and keeps it in step with the backend. Creating the view model
 * starts one fetch of the settings. Every remote call first gets an auth header from the
 * repository and passes it to the API. updateSetting changes one field locally at once, then sends
 * a single key-value map and puts the earlier settings back if the server does not confirm.
 * deleteAccount reports its outcome as a Boolean to its caller and leaves the screen state
 * unchanged.
 */
package com.solritro.signal.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Only this class writes the state; every write copies the current value, so fields a step
     * does not name keep their values.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadSettings()
    }

    fun loadSettings() {
        viewModelScope.launch {
            // The loading flag is cleared on the success path only when the body carries settings;
            // the failure path and any exception always clear it.
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val authHeader = authRepository.getAuthHeader()
                val response = apiService.getSettings(authHeader)
                // Success needs both an HTTP success code and the body's own success flag to be
                // true, so a 200 response with success false counts as a failure.
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.settings?.let { settings ->
                        _uiState.value = _uiState.value.copy(
                            settings = settings,
                            isLoading = false
                        )
                    }
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun updateSetting(key: String, value: Any) {
        viewModelScope.launch {
            // Optimistically update local state
            val currentSettings = _uiState.value.settings
            // The runtime type of value must match the field: "textSize" takes a String,
            // "highContrast" a Boolean. An unknown key leaves the settings unchanged but is still
            // sent to the backend.
            val updatedSettings = when (key) {
                "highContrast" -> currentSettings.copy(highContrast = value as Boolean)
                "signalPermission" -> currentSettings.copy(signalPermission = value as String)
                "notificationSound" -> currentSettings.copy(notificationSound = value as Boolean)
                "messagePermission" -> currentSettings.copy(messagePermission = value as String)
                "textSize" -> currentSettings.copy(textSize = value as String)
                "notificationPreview" -> currentSettings.copy(notificationPreview = value as Boolean)
                "onlyVerifiedCanMessage" -> currentSettings.copy(onlyVerifiedCanMessage = value as Boolean)
                "onlyVerifiedCanAdd" -> currentSettings.copy(onlyVerifiedCanAdd = value as Boolean)
                "findByPhone" -> currentSettings.copy(findByPhone = value as String)
                "notificationVibrate" -> currentSettings.copy(notificationVibrate = value as Boolean)
                "reduceAnimations" -> currentSettings.copy(reduceAnimations = value as Boolean)
                "onlineVisibility" -> currentSettings.copy(onlineVisibility = value as String)
                else -> currentSettings
            }
            // currentSettings is kept as a snapshot so either failure path can restore exactly
            // what was shown before this call.
            _uiState.value = _uiState.value.copy(settings = updatedSettings)

            // Sync with backend
            try {
                val authHeader = authRepository.getAuthHeader()
                val response = apiService.updateSettings(
                    token = authHeader,
                    request = mapOf(key to value)
                )
                // A rejected update puts the earlier value back.
                if (!response.isSuccessful || response.body()?.success != true) _uiState.value = _uiState.value.copy(settings = currentSettings)
            } catch (_: Exception) {
                // Not stored: the optimistic update is taken back
                _uiState.value = _uiState.value.copy(settings = currentSettings)
            }
        }
    }

    /**
     * Lets callers get the same header this class sends with its own requests.
     */
    suspend fun getAuthHeader(): String {
        return authRepository.getAuthHeader()
    }

    /**
     * Returns true only if both the HTTP status and the body's success flag show success; any
     * exception returns false. The confirmation text is sent as the body's "confirmation" entry.
     */
    suspend fun deleteAccount(confirmation: String): Boolean {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val response = apiService.deleteAccount(
                token = authHeader,
                request = mapOf("confirmation" to confirmation)
            )
            response.isSuccessful && response.body()?.success == true
        } catch (_: Exception) {
            false
        }
    }
}
