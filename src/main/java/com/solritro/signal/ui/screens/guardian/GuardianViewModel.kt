/*
 * Holds the guardian screen's state in one StateFlow and drives a guardian session through the
 * signal repository. startGuardian stores the session id the server returns. verifyPin and
 * triggerAlert do nothing until that id exists, so a successful start must come first. verifyPin
 * clears the id, which ends the session on this side. Each write copies the current state, so
 * fields a step does not name keep their values. The screen's friend list comes from the friends
 * repository.
 */
package com.solritro.signal.ui.screens.guardian

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.repository.FriendsRepository
import com.solritro.signal.data.repository.SignalRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class GuardianViewModel @Inject constructor(
    private val signalRepository: SignalRepository,
    private val friendsRepository: FriendsRepository
) : ViewModel() {

    /**
     * The only writable copy of the state; the screen sees it through the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(GuardianUiState())
    val uiState: StateFlow<GuardianUiState> = _uiState.asStateFlow()

    /**
     * Cached friends show at once; loadFriends replaces them only on success. Pending requests and
     * blocked friends are left out, since they cannot be notified.
     */
    init {
        val cached = friendsRepository.getCachedFriends().filter { !it.isPending && !it.permissions.isBlocked }
        if (cached.isNotEmpty()) {
            _uiState.value = _uiState.value.copy(friends = cached)
        }
        // Started after the cached list is written, so the network result lands on top of the
        // cache and is not overwritten by it.
        loadFriends()
    }

    private fun loadFriends() {
        viewModelScope.launch {
            // On failure nothing changes: the cached or default list stays on screen and no error
            // is set.
            friendsRepository.getFriends().onSuccess { friends ->
                _uiState.value = _uiState.value.copy(friends = friends.filter { !it.isPending && !it.permissions.isBlocked })
            }
        }
    }

    /**
     * Starts a guardian session: the chosen friends are alerted unless the PIN is entered within
     * durationMinutes.
     */
    fun startGuardian(durationMinutes: Int, pin: String, friendIds: List<String>) {
        viewModelScope.launch {
            // pinVerified is reset so that a flag left from an earlier session cannot mark the new
            // one as ended. The old error is cleared so it does not linger while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, pinVerified = false)
            signalRepository.startGuardianMode(durationMinutes, pin, friendIds)
                .onSuccess { sessionId ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isActive = true,
                        sessionId = sessionId,
                        statusMessage = "מצב שומר הופעל"
                    )
                }
                .onFailure {
                    // A failed start keeps the earlier isActive and sessionId. error takes the
                    // exception's message, which can be null.
                    _uiState.value = _uiState.value.copy(isLoading = false, error = it.message)
                }
        }
    }

    /**
     * The right PIN ends the session; a wrong one leaves it running and shows the server's
     * refusal.
     */
    fun verifyPin(pin: String) {
        // With no session there is nothing to check, so the call returns without touching
        // isLoading or error.
        val sessionId = _uiState.value.sessionId ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            signalRepository.verifyGuardianPin(sessionId, pin)
                .onSuccess {
                    // Setting sessionId to null also makes later verifyPin and triggerAlert calls
                    // return early.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isActive = false,
                        sessionId = null,
                        pinVerified = true,
                        statusMessage = "מצב שומר הסתיים"
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = it.message)
                }
        }
    }

    /**
     * Sends the guardian alert with the last known location. The session stays active, so the PIN
     * can still end it afterwards.
     */
    fun triggerAlert(context: android.content.Context) {
        // Same guard as verifyPin. This path never sets isLoading.
        val sessionId = _uiState.value.sessionId ?: return
        viewModelScope.launch {
            val location = getLocation(context)
            // A missing location permission and a missing cached fix both end here with the same
            // error, and no alert is sent.
            if (location == null) {
                _uiState.value = _uiState.value.copy(error = "לא ניתן לקבל מיקום")
                return@launch
            }
            signalRepository.triggerGuardianAlert(sessionId, location.first, location.second)
                .onSuccess { _uiState.value = _uiState.value.copy(statusMessage = "התראה נשלחה לחברים") }
                .onFailure { _uiState.value = _uiState.value.copy(error = it.message) }
        }
    }

    /**
     * Only the messages are cleared; the session and friend list stay as they are.
     */
    fun clearStatus() {
        _uiState.value = _uiState.value.copy(error = null, statusMessage = null)
    }

    /**
     * Permission is checked on the first line below.
     */
    @Suppress("MissingPermission")
    private fun getLocation(context: android.content.Context): Pair<Double, Double>? {
        // Only fine location is checked; without it the caller gets null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return null

        val lm = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
        // A GPS fix is preferred, and a network fix is used only when GPS has none. Both are
        // cached fixes, which may be old, and no new one is requested.
        val best = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // The pair holds latitude first, then longitude, matching the argument order of
        // triggerGuardianAlert above.
        return best?.let { Pair(it.latitude, it.longitude) }
    }
}
