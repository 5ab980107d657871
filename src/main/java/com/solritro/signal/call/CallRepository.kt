/*
 * Turns call-control operations (start, answer, signal, end, reject with a message, status query)
 * into authenticated ApiService requests, fetching the auth header through AuthRepository for each
 * one. Every method catches exceptions and returns null or false instead of throwing, so callers
 * see failures only as those values. Only rejectWithMessage logs why it failed.
 */
package com.solritro.signal.call

import android.util.Log

import com.solritro.signal.data.remote.AnswerCallRequest
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.CallSignalRequest
import com.solritro.signal.data.remote.CallStatusResponse
import com.solritro.signal.data.remote.EndCallRequest
import com.solritro.signal.data.remote.RejectWithMessageRequest
import com.solritro.signal.data.remote.StartCallRequest
import com.solritro.signal.data.remote.StartCallResponse
import com.solritro.signal.data.repository.AuthRepository

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CallRepository @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository
) {
    /**
     * The header is fetched again for every request rather than held here, and it is fetched
     * inside each caller's try, so a failure to get it becomes that caller's null or false.
     */
    private suspend fun auth() = authRepository.getAuthHeader()

    suspend fun startCall(calleeId: String, callType: String): StartCallResponse? {
        return try {
            // Retrofit's body() is null for a non-2xx response, so null covers both an HTTP error
            // and a thrown exception.
            apiService.startCall(auth(), StartCallRequest(calleeId, callType)).body()
        } catch (_: Exception) { null }
    }

    suspend fun answerCall(callId: String, accept: Boolean): Boolean {
        return try {
            // Only the HTTP success status is reported; the response body is ignored.
            apiService.answerCall(auth(), AnswerCallRequest(callId, accept)).isSuccessful
        } catch (_: Exception) { false }
    }

    suspend fun sendSignal(callId: String, signalType: String, signalData: String): Boolean {
        return try {
            val response = apiService.sendCallSignal(auth(), CallSignalRequest(callId, signalType, signalData))
            response.isSuccessful
        } catch (_: Exception) { false }
    }

    suspend fun endCall(callId: String): Boolean {
        return try {
            apiService.endCall(auth(), EndCallRequest(callId)).isSuccessful
        } catch (_: Exception) { false }
    }

    suspend fun rejectWithMessage(callId: String, message: String): Boolean {
        return try {
            val response = apiService.rejectCallWithMessage(auth(), RejectWithMessageRequest(callId, message))
            if (!response.isSuccessful) {
                // string() reads the error body stream, so it can only be read once here.
                Log.e("CallRepository", "rejectWithMessage failed: ${response.code()} ${response.errorBody()?.string()}")
            }
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("CallRepository", "rejectWithMessage exception: ${e.message}")
            false
        }
    }

    /**
     * Returns null if the request throws, if the status is not 2xx, or if the body is empty.
     */
    suspend fun getCallStatus(callId: String): CallStatusResponse? {
        return try {
            // The status endpoint takes the same body as ending a call: just the call id.
            apiService.getCallStatus(auth(), EndCallRequest(callId)).body()
        } catch (_: Exception) { null }
    }
}
