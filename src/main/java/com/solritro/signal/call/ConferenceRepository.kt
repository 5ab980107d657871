/*
 * Wraps the remote conference endpoints so callers get plain results instead of HTTP responses or
 * exceptions. Each method fetches an auth header from AuthRepository, then sends one request
 * through ApiService. Lookups return the parsed body or null, and actions return whether the HTTP
 * status was successful. Any thrown exception, including one raised while getting the header,
 * becomes null or false, so callers cannot tell a network error from a rejected request.
 */
package com.solritro.signal.call

import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.ConferenceIdRequest
import com.solritro.signal.data.remote.ConferenceInviteRequest
import com.solritro.signal.data.remote.ConferenceSignalRequest
import com.solritro.signal.data.remote.ConferenceStatusResponse
import com.solritro.signal.data.remote.JoinConferenceResponse
import com.solritro.signal.data.remote.StartConferenceRequest
import com.solritro.signal.data.remote.StartConferenceResponse
import com.solritro.signal.data.repository.AuthRepository

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ConferenceRepository @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository
) {
    /**
     * Called inside each try block, so the header is read fresh for every request and a failure
     * here is caught like a network error.
     */
    private suspend fun auth(): String = authRepository.getAuthHeader()

    suspend fun startConference(participantIds: List<String>, callType: String): StartConferenceResponse? {
        return try {
            val response = apiService.startConference(auth(), StartConferenceRequest(participantIds, callType))
            // In Retrofit, body() is null for a non-2xx response, so a server error also yields
            // null here.
            response.body()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun joinConference(conferenceId: String): JoinConferenceResponse? {
        return try {
            apiService.joinConference(auth(), ConferenceIdRequest(conferenceId)).body()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun leaveConference(conferenceId: String): Boolean {
        return try {
            // True only for a 2xx status; any response body is ignored.
            apiService.leaveConference(auth(), ConferenceIdRequest(conferenceId)).isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    suspend fun rejectConference(conferenceId: String): Boolean {
        return try {
            apiService.rejectConference(auth(), ConferenceIdRequest(conferenceId)).isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    suspend fun inviteToConference(conferenceId: String, userId: String): Boolean {
        return try {
            apiService.inviteToConference(auth(), ConferenceInviteRequest(conferenceId, userId)).isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    /**
     * signalType and signalData are passed through unchanged to the server, which relays them to
     * toUserId within conferenceId.
     */
    suspend fun sendSignal(conferenceId: String, toUserId: String, signalType: String, signalData: String): Boolean {
        return try {
            apiService.sendConferenceSignal(
                auth(),
                ConferenceSignalRequest(conferenceId, toUserId, signalType, signalData)
            ).isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getStatus(conferenceId: String): ConferenceStatusResponse? {
        return try {
            // Returns null both when the conference lookup fails and when the call throws.
            apiService.getConferenceStatus(auth(), ConferenceIdRequest(conferenceId)).body()
        } catch (e: Exception) {
            null
        }
    }
}
