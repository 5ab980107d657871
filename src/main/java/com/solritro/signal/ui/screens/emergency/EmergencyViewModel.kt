package com.solritro.signal.ui.screens.emergency

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.repository.FriendsRepository
import com.solritro.signal.data.repository.SignalRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class EmergencyViewModel @Inject constructor(
    private val signalRepository: SignalRepository,
    private val friendsRepository: FriendsRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(EmergencyUiState())
    val uiState: StateFlow<EmergencyUiState> = _uiState.asStateFlow()

    /**
     * Holds the location-update loop started by startSOS so stopSOS can cancel it.
     */
    private var sosJob: Job? = null

    init {
        val cached = friendsRepository.getCachedFriends()
        // An empty cache leaves the default list until the network load below returns.
        if (cached.isNotEmpty()) {
            _uiState.value = _uiState.value.copy(friends = cached)
        }
        loadFriends()
    }

    private fun loadFriends() {
        viewModelScope.launch {
            val result = friendsRepository.getFriends()
            // On failure the cached list stays on screen and no error is set.
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(friends = result.getOrThrow())
            }
        }
    }

    fun startSOS(friendIds: List<String>, context: Context) {
        viewModelScope.launch {
            // sosActive is set before the location lookup and the send, so the screen turns active
            // at once, even if the send then fails.
            _uiState.value = _uiState.value.copy(sosActive = true, error = null)

            // A missing permission or no known fix gives null, and the start signal is then sent
            // with null coordinates.
            val location = getLocation(context)
            val lat = location?.first
            val lng = location?.second

            val result = signalRepository.sendSOS(friendIds, "start", lat, lng)
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(statusMessage = "SOS נשלח!")
            }
            // getOrElse runs its block only on failure, so exactly one of statusMessage or error
            // is set.
            result.getOrElse {
                _uiState.value = _uiState.value.copy(error = it.message)
            }

            // Sends a location update every 15 seconds while SOS stays active
            sosJob = viewModelScope.launch {
                // The loop checks sosActive both before and after each wait, so clearing the flag
                // ends it within one cycle even without cancellation.
                while (_uiState.value.sosActive) {
                    delay(15_000)
                    if (!_uiState.value.sosActive) break
                    val loc = getLocation(context)
                    // Ticks with no location send nothing, and the result of each update is not
                    // read.
                    if (loc != null) {
                        signalRepository.sendSOS(friendIds, "update_location", loc.first, loc.second)
                    }
                }
            }
        }
    }

    fun stopSOS(friendIds: List<String>) {
        viewModelScope.launch {
            sosJob?.cancel()
            // Clearing the flag after cancelling also stops a loop that is mid-delay from sending
            // again.
            _uiState.value = _uiState.value.copy(sosActive = false)
            // The stop signal carries no coordinates, and only success changes the state.
            val result = signalRepository.sendSOS(friendIds, "stop", null, null)
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(
                    statusMessage = "SOS בוטל. הודעת 'אני בסדר' נשלחה."
                )
            }
        }
    }

    fun sendSOSToAll() {}

    fun sendSignalToFriend(friendUserId: String, type: String) {
        viewModelScope.launch {
            val result = signalRepository.sendSignal(friendUserId, type)
            if (result.isSuccess) _uiState.value = _uiState.value.copy(statusMessage = "איתות נשלח!")
            // Same pattern as startSOS: success sets the status message, failure sets the error.
            result.getOrElse { _uiState.value = _uiState.value.copy(error = it.message) }
        }
    }

    fun sendImOk() {
        viewModelScope.launch {
            // Clears any earlier error so the new attempt's outcome stands alone.
            _uiState.value = _uiState.value.copy(isSendingImOk = true, error = null)
            val result = signalRepository.sendImOk()
            if (result.isSuccess) {
                // isSendingImOk is cleared on both success and failure.
                _uiState.value = _uiState.value.copy(isSendingImOk = false, statusMessage = "הודעת 'אני בסדר' נשלחה לכולם")
            }
            result.getOrElse {
                _uiState.value = _uiState.value.copy(isSendingImOk = false, error = it.message)
            }
        }
    }

    fun setError(message: String) {
        _uiState.value = _uiState.value.copy(error = message)
    }

    fun clearStatus() {
        // Clears both message fields together so the screen can dismiss whichever one was shown.
        _uiState.value = _uiState.value.copy(error = null, statusMessage = null)
    }

    /**
     * The permission is checked by hand on the next line, which is why the lint warning is
     * suppressed.
     */
    @Suppress("MissingPermission")
    private fun getLocation(context: Context): Pair<Double, Double>? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Reads only cached fixes and makes no fresh request: GPS first, then network, else null.
        val best = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        return best?.let { Pair(it.latitude, it.longitude) }
    }
}
