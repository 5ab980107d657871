/*
 * Sends signals, SOS and guardian-mode calls and reads admin statistics through ApiService. Each
 * suspend method attaches the auth header from AuthRepository and turns the reply into a Result
 * rather than throwing. Success means a 2xx status plus success == true in the body, and for
 * guardian start and admin stats also a non-blank session id or non-null stats. Failures carry the
 * server's message where serverMessage finds one, else a fixed Hebrew default. sendSOS and
 * sendSignal also tell a timeout and an unknown host apart from other errors.
 */
package com.solritro.signal.data.repository

import com.solritro.signal.data.remote.AdminStats
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.BaseResponse
import com.solritro.signal.data.remote.GuardianAlertRequest
import com.solritro.signal.data.remote.SendSignalRequest
import com.solritro.signal.data.remote.StartGuardianRequest
import com.solritro.signal.data.remote.VerifyPinRequest
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response

/**
 * Signals, SOS, "I'm OK", guardian mode and the admin statistics.
 */
@Singleton
class SignalRepository @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository
) {
    /**
     * The server's own message when the reply carries one, in the body or in a JSON error body;
     * otherwise the given default.
     */
    private fun serverMessage(response: Response<*>, default: String): String {
        (response.body() as? BaseResponse)?.message?.let { if (it.isNotBlank()) return it }
        // Same lookup as in FriendsRepository: a null, non-JSON or non-object error body, or a
        // missing or non-string message, all fall back to default.
        return try {
            val json = com.google.gson.JsonParser.parseString(response.errorBody()?.string()).asJsonObject
            json.get("message")?.asString ?: default
        } catch (_: Exception) {
            default
        }
    }

    /**
     * action is "start", "update_location" or "stop". The coordinates are left out of the body
     * when they are null.
     */
    suspend fun sendSOS(friendIds: List<String>, action: String, lat: Double?, lng: Double?): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            // Gson writes the map as a JSON object, so only keys put here appear in the body; the
            // value type is Any so a list, a string and numbers can share it.
            val body = mutableMapOf<String, Any>("friendIds" to friendIds, "action" to action)
            // Both coordinates must be present: lat 32.1 with lng null sends neither, so the
            // server never gets half a position.
            if (lat != null && lng != null) {
                body["latitude"] = lat
                body["longitude"] = lng
            }
            val response = apiService.sendSOS(token, body)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בשליחת SOS")))
            }
        } catch (e: java.net.SocketTimeoutException) {
            Result.failure(Exception("השרת לא מגיב, נסה שוב"))
        } catch (e: java.net.UnknownHostException) {
            Result.failure(Exception("אין חיבור לאינטרנט"))
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת, נסה שוב"))
        }
    }

    /**
     * signalType is passed through unchecked; the server decides which values it accepts, and its
     * message is shown when it refuses.
     */
    suspend fun sendSignal(targetUserId: String, signalType: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.sendSignal(token, SendSignalRequest(targetUserId, signalType))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בשליחת איתות")))
            }
        } catch (e: java.net.SocketTimeoutException) {
            Result.failure(Exception("השרת לא מגיב, נסה שוב"))
        } catch (e: java.net.UnknownHostException) {
            Result.failure(Exception("אין חיבור לאינטרנט"))
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת, נסה שוב"))
        }
    }

    /**
     * The request carries only the auth header, no body.
     */
    suspend fun sendImOk(): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.sendImOk(token)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בשליחת הודעה")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * On success the server's message field carries the id of the new guardian session, which
     * verifyGuardianPin and triggerGuardianAlert need.
     */
    suspend fun startGuardianMode(durationMinutes: Int, pin: String, notifyFriendIds: List<String>): Result<String> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.startGuardianMode(token, StartGuardianRequest(durationMinutes, pin, notifyFriendIds))
            // Read before the checks so it can be tested for blank; it is returned only when
            // success is true.
            val sessionId = response.body()?.message
            // Example: success true with an empty message fails; serverMessage then finds no body
            // message and, on a 2xx reply, no error body, so the default text is shown.
            if (response.isSuccessful && response.body()?.success == true && !sessionId.isNullOrBlank()) {
                Result.success(sessionId)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בהפעלת מצב שומר")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun verifyGuardianPin(sessionId: String, pin: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.verifyGuardianPin(token, VerifyPinRequest(sessionId, pin))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                // Any refusal without a server message is reported with the wrong-PIN text.
                Result.failure(Exception(serverMessage(response, "קוד PIN שגוי")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun triggerGuardianAlert(sessionId: String, latitude: Double, longitude: Double): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.triggerGuardianAlert(token, GuardianAlertRequest(sessionId, latitude, longitude))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בשליחת התראה")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * A refusal (for example a user who is not an admin) gives the server's message from the error
     * body when it sends one.
     */
    suspend fun getAdminStats(): Result<AdminStats> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.getAdminStats(token)
            // stats can be null even when success is true, and that case is treated as a failure
            // rather than returning empty data.
            val stats = response.body()?.stats
            if (response.isSuccessful && response.body()?.success == true && stats != null) {
                Result.success(stats)
            } else {
                // On a non-2xx reply body() is null, so isAdmin is null and the generic default
                // applies; only a 2xx body that says isAdmin false picks the no-permission text,
                // and serverMessage may still override either.
                val default = if (response.body()?.isAdmin == false) "אין הרשאת מנהל" else "שגיאה בטעינת נתונים"
                Result.failure(Exception(serverMessage(response, default)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }
}
