/*
 * Wraps the friends endpoints of ApiService for the screens. Each suspend method takes the auth
 * header from AuthRepository, calls one endpoint and returns a Result instead of throwing, with a
 * Hebrew user-facing message on failure. A call counts as successful only when the HTTP status is
 * 2xx and the body's success flag is true. getFriends also writes the list it receives into a
 * private preferences file that getCachedFriends reads back, so a screen can show the last good
 * list without waiting for the network. The mutating calls leave that cache alone.
 */
package com.solritro.signal.data.repository

import com.solritro.signal.data.model.Friend
import com.solritro.signal.data.model.FriendPermissions
import com.solritro.signal.data.remote.AddFriendRequest
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.ApproveFriendRequest
import com.solritro.signal.data.remote.BaseResponse
import com.solritro.signal.data.remote.BlockFriendRequest
import com.solritro.signal.data.remote.FindContactsRequest
import com.solritro.signal.data.remote.FoundContact
import com.solritro.signal.data.remote.NicknameRequest
import com.solritro.signal.data.remote.UpdatePermissionsRequest
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response

/**
 * One instance shares a single preferences file and Gson for all callers.
 */
@Singleton
class FriendsRepository @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository,
    @dagger.hilt.android.qualifiers.ApplicationContext private val context: android.content.Context
) {
    /**
     * Holds only the JSON stored under the key "friends"; cacheFriends writes it and
     * getCachedFriends reads it, so both must keep the same file name and key.
     */
    private val prefs = context.getSharedPreferences("friends_cache", android.content.Context.MODE_PRIVATE)
    private val gson = com.google.gson.Gson()

    /**
     * This never throws: no stored value, null JSON or unreadable JSON all yield an empty list.
     */
    fun getCachedFriends(): List<Friend> {
        return try {
            val json = prefs.getString("friends", null) ?: return emptyList()
            // The anonymous TypeToken subclass keeps the List<Friend> element type that erasure
            // would drop; with a plain List class Gson would build generic maps instead of Friend
            // objects.
            val type = object : com.google.gson.reflect.TypeToken<List<Friend>>() {}.type
            // Gson returns null for empty input, so an empty stored string also gives an empty
            // list rather than null.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Stores the whole list as one JSON string, replacing whatever was there; apply() queues the
     * disk write and returns at once.
     */
    private fun cacheFriends(friends: List<Friend>) {
        try {
            prefs.edit().putString("friends", gson.toJson(friends)).apply()
        } catch (e: Exception) {
            // Silently fail on cache write
        }
    }

    /**
     * The server's own message when the reply carries one, in the body or in a JSON error body;
     * otherwise the given default.
     */
    private fun serverMessage(response: Response<*>, default: String): String {
        (response.body() as? BaseResponse)?.message?.let { if (it.isNotBlank()) return it }
        return try {
            // errorBody() is null on a 2xx reply, and a null, non-JSON or non-object body throws
            // here; each case ends in the catch and yields default.
            val json = com.google.gson.JsonParser.parseString(response.errorBody()?.string()).asJsonObject
            // A missing message key gives default; a JSON null or a nested value makes asString
            // throw, which also ends in default.
            json.get("message")?.asString ?: default
        } catch (_: Exception) {
            default
        }
    }

    suspend fun getFriends(): Result<List<Friend>> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.getFriends(token)
            // Both checks are needed: a 2xx reply may still say success false, and a null body
            // makes the comparison false rather than throwing.
            if (response.isSuccessful && response.body()?.success == true) {
                // The !! cannot fail here because success == true already implies a non-null body.
                val friends = response.body()!!.friends
                // As with conversations, only a successful fetch rewrites the cache.
                cacheFriends(friends)
                Result.success(friends)
            } else {
                // A refused fetch uses a fixed message and never consults serverMessage, unlike
                // the mutating calls below; the cache keeps the last good list.
                Result.failure(Exception("שגיאה בטעינת חברים"))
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
     * Sends the code unchanged; when the server refuses and gives a message, that text replaces
     * the default invalid-code message.
     */
    suspend fun addFriend(inviteCode: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.addFriend(token, AddFriendRequest(inviteCode))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "קוד הזמנה לא תקין")))
            }
        } catch (e: Exception) {
            // Every exception, including a timeout or no network, collapses to one generic message
            // here, unlike getFriends.
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * The same request type also carries a friend id in removeFriend and a pending request id in
     * cancelFriendRequest; only the endpoint differs.
     */
    suspend fun approveFriend(friendRequestId: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.approveFriend(token, ApproveFriendRequest(friendRequestId))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה באישור בקשת חברות")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun updateNickname(friendId: String, nickname: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.updateNickname(token, NicknameRequest(friendId, nickname))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בעדכון כינוי")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * The server's remove endpoint takes the id in the friendRequestId field.
     */
    suspend fun removeFriend(friendId: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.removeFriend(token, ApproveFriendRequest(friendId))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בהסרת חבר")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun cancelFriendRequest(friendRequestId: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.cancelFriendRequest(token, ApproveFriendRequest(friendRequestId))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בביטול הבקשה")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun updatePermissions(friendId: String, permissions: FriendPermissions): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.updatePermissions(token, UpdatePermissionsRequest(friendId, permissions))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בעדכון הרשאות")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * One endpoint serves both directions; the blocked flag in the body tells the server which.
     */
    suspend fun blockFriend(friendId: String, blocked: Boolean): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.blockFriend(token, BlockFriendRequest(friendId, blocked))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(serverMessage(response, "שגיאה בחסימה")))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * Success may carry null when the reply has no invite code, so callers must handle a null
     * value inside a successful Result.
     */
    suspend fun getInviteCode(): Result<String?> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.getInviteCode(token)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.inviteCode)
            } else {
                Result.failure(Exception("שגיאה בטעינת קוד הזמנה"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * Sends the whole phone list in one request and returns the matches the server reports; an
     * empty list is sent as is.
     */
    suspend fun findContacts(phoneNumbers: List<String>): Result<List<FoundContact>> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.findContacts(token, FindContactsRequest(phoneNumbers))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.contacts)
            } else {
                Result.failure(Exception("שגיאה בחיפוש אנשי קשר"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }
}
