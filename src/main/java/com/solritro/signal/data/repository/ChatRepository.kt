/*
 * Wraps each chat call on ApiService in a Result, so callers get either the parsed server data or
 * an Exception carrying a ready-to-show message instead of a thrown error. Every network method
 * first fetches the auth header from AuthRepository and passes it to the call as its token. A call
 * then counts as succeeded only when the HTTP status is successful and, for most calls, the body's
 * success flag is true. The conversation list is also stored as JSON in private SharedPreferences
 * after each successful fetch, and getCachedConversations reads that copy back so a list can be
 * shown before or without the network.
 */
package com.solritro.signal.data.repository

import com.solritro.signal.data.model.ChatConversation
import com.solritro.signal.data.model.ChatMessage
import com.solritro.signal.data.model.SearchedUser
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.BlockUserRequest
import com.solritro.signal.data.remote.EditMessageRequest
import com.solritro.signal.data.remote.SendMessageRequest
import com.solritro.signal.data.remote.StartConversationRequest
import com.solritro.signal.data.remote.StartConversationResponse
import com.solritro.signal.data.remote.TypingRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.readBytes
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Hilt keeps one shared instance, so the preferences store and Gson instance below are shared by
 * every caller.
 */
@Singleton
class ChatRepository @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository,
    @dagger.hilt.android.qualifiers.ApplicationContext private val context: android.content.Context
) {
    /**
     * Holds the JSON copy of the last fetched conversation list under the key conversations; only
     * cacheConversations writes it and only getCachedConversations reads it.
     */
    private val prefs = context.getSharedPreferences("chat_cache", android.content.Context.MODE_PRIVATE)
    private val gson = com.google.gson.Gson()

    /**
     * A missing key, JSON that parses to null, or any parse error each give an empty list rather
     * than an exception, so an empty cache and an unreadable one look the same to the caller.
     */
    fun getCachedConversations(): List<ChatConversation> {
        return try {
            val json = prefs.getString("conversations", null) ?: return emptyList()
            // The TypeToken carries the List element type to Gson at runtime, which a plain List
            // class could not do because generic arguments are erased.
            val type = object : com.google.gson.reflect.TypeToken<List<ChatConversation>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Overwrites the whole cached list with the given one. apply() writes in the background, and
     * any failure is dropped so that caching cannot turn a good fetch into an error.
     */
    private fun cacheConversations(conversations: List<ChatConversation>) {
        try {
            prefs.edit().putString("conversations", gson.toJson(conversations)).apply()
        } catch (e: Exception) {
            // Silently fail on cache write
        }
    }

    /**
     * The cache is replaced only on success, so it mirrors the last good server answer and a
     * failed fetch leaves the previous copy in place.
     */
    suspend fun getConversations(): Result<List<ChatConversation>> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.getConversations(token)
            // A non-2xx status, a missing body and a success flag that is not true all fall into
            // the generic failure; the !! below relies on the body having been checked here.
            if (response.isSuccessful && response.body()?.success == true) {
                val conversations = response.body()!!.conversations
                cacheConversations(conversations)
                Result.success(conversations)
            } else {
                Result.failure(Exception("שגיאה בטעינת שיחות"))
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
     * page defaults to 1 and is passed through unchanged, so what a page holds and how pages are
     * numbered is decided by the server.
     */
    suspend fun getMessages(conversationId: String, page: Int = 1): Result<List<ChatMessage>> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.getMessages(token, conversationId, page)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.messages)
            } else {
                Result.failure(Exception("שגיאה בטעינת הודעות"))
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
     * Only conversationId and content are required. type defaults to TEXT and urgent to false,
     * while every other field stays null unless given, and the message the server echoes back is
     * returned.
     */
    suspend fun sendMessage(
        conversationId: String,
        content: String,
        type: String = "TEXT",
        replyToId: String? = null,
        linkTitle: String? = null,
        linkDescription: String? = null,
        linkImage: String? = null,
        linkUrl: String? = null,
        unlockAt: Long? = null,
        specialType: String? = null,
        specialData: Map<String, Any?>? = null,
        urgent: Boolean = false
    ): Result<ChatMessage> {
        return try {
            val token = authRepository.getAuthHeader()
            // Example: specialData of a to 1 and b to null is sent as just a to 1; an empty map
            // stays empty and a null map stays null.
            val request = SendMessageRequest(
                conversationId = conversationId,
                content = content,
                type = type,
                replyToId = replyToId,
                linkTitle = linkTitle,
                linkDescription = linkDescription,
                linkImage = linkImage,
                linkUrl = linkUrl,
                unlockAt = unlockAt,
                specialType = specialType,
                // Entries without a value are left out of the request.
                specialData = specialData?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap(),
                urgent = urgent
            )
            val response = apiService.sendMessage(token, request)
            if (response.isSuccessful && response.body()?.success == true) {
                // A successful response without a message makes the !! throw, which the general
                // catch below turns into the communication-error failure.
                Result.success(response.body()!!.message!!)
            } else {
                Result.failure(Exception("שגיאה בשליחת הודעה"))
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
     * Reads the whole file at uri into memory and posts it as a multipart upload together with the
     * conversation id, returning the server's file id. The uri is resolved with the context passed
     * in, not the injected one.
     */
    suspend fun uploadFile(conversationId: String, context: android.content.Context, uri: android.net.Uri): Result<String> {
        return try {
            val token = authRepository.getAuthHeader()
            val contentResolver = context.contentResolver
            // A null stream from the resolver ends the call with its own failure before any
            // request is made.
            val inputStream = contentResolver.openInputStream(uri) ?: return Result.failure(Exception("Cannot read file"))
            // use closes the stream once the bytes are read, even if reading throws.
            val bytes = inputStream.use { it.readBytes() }

            // The uri's last path segment becomes the upload's file name, falling back to file;
            // the resolver's MIME type falls back to application/octet-stream.
            val fileName = uri.lastPathSegment ?: "file"
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            val reqBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
            val filePart = MultipartBody.Part.createFormData("file", fileName, reqBody)
            val convIdPart = conversationId.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = apiService.uploadFile(token, filePart, convIdPart)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.fileId ?: "")
            } else {
                Result.failure(Exception("Upload failed"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאה בהעלאת קובץ"))
        }
    }

    /**
     * The caller's map is sent unchanged as the request body. Only the HTTP status is checked
     * here, and on an exception the original exception is returned as is.
     */
    suspend fun forwardMessage(body: Map<String, String>): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.forwardMessage(token, body)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Forward failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteConversation(conversationId: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.deleteConversation(token, mapOf("conversationId" to conversationId))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                // The server's own message is preferred when the body carries one; otherwise the
                // fixed deletion error is used.
                Result.failure(Exception(response.body()?.message ?: "שגיאה במחיקה"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * The reaction is sent as a map with keys message_id and emoji, and any exception is returned
     * unchanged rather than replaced by a fixed message.
     */
    suspend fun reactToMessage(messageId: String, emoji: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.reactToMessage(token, mapOf("message_id" to messageId, "emoji" to emoji))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("שגיאה"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * mode defaults to me and is sent as given, so the server decides which values it accepts.
     */
    suspend fun deleteMessage(messageId: String, mode: String = "me"): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.deleteMessage(token, mapOf("messageId" to messageId, "mode" to mode))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.body()?.message ?: "שגיאה במחיקה"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun editMessage(messageId: String, content: String): Result<ChatMessage> {
        // errorMsg starts as the default and is replaced only when the error body parses as a JSON
        // object with a message field.
        var errorMsg = "שגיאה בעריכה"
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.editMessage(token, EditMessageRequest(messageId, content))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.message!!)
            } else {
                // Any problem reading or parsing the error body, such as a body that is not a JSON
                // object, is swallowed so that the default message remains.
                try {
                    val errBody = response.errorBody()?.string()
                    val json = com.google.gson.JsonParser.parseString(errBody).asJsonObject
                    errorMsg = json.get("message")?.asString ?: errorMsg
                } catch (_: Exception) { }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * The query goes to the server unchanged; on success the users list from the body is returned
     * as is.
     */
    suspend fun searchUsers(query: String): Result<List<SearchedUser>> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.searchUsers(token, query)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.users)
            } else {
                Result.failure(Exception("שגיאה בחיפוש"))
            }
        } catch (e: java.net.SocketTimeoutException) {
            Result.failure(Exception("השרת לא מגיב, נסה שוב"))
        } catch (e: java.net.UnknownHostException) {
            Result.failure(Exception("אין חיבור לאינטרנט"))
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    suspend fun startConversation(
        targetUserId: String,
        message: String? = null,
        type: String = "TEXT"
    ): Result<StartConversationResponse> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.startConversation(
                token,
                StartConversationRequest(
                    targetUserId = targetUserId,
                    message = message,
                    type = type
                )
            )
            if (response.isSuccessful && response.body()?.success == true) {
                // The whole response body is returned on success, so the caller gets every field
                // the server sent and not just one.
                Result.success(response.body()!!)
            } else {
                // The code field decides the message: the two known codes each map to a fixed
                // user-facing text, any other code or a missing body to the default one.
                val errorMsg = when (response.body()?.code) {
                    null -> "לא ניתן להתחיל שיחה"
                    "FRIENDS_ONLY" -> "המשתמש מאפשר הודעות מחברים בלבד"
                    "VERIFIED_ONLY" -> "המשתמש מאפשר הודעות ממאומתים בלבד"
                    else -> "לא ניתן להתחיל שיחה"
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: java.net.SocketTimeoutException) {
            Result.failure(Exception("השרת לא מגיב, נסה שוב"))
        } catch (e: java.net.UnknownHostException) {
            Result.failure(Exception("אין חיבור לאינטרנט"))
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * Accepting is reported only as success or a fixed failure message; no data comes back from
     * the body.
     */
    suspend fun acceptConversation(conversationId: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.acceptConversation(token, mapOf("conversationId" to conversationId))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("שגיאה באישור שיחה"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * The same call blocks or unblocks: blocked defaults to true, and passing false sends an
     * unblock request for the same user.
     */
    suspend fun blockUser(targetUserId: String, blocked: Boolean = true): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.blockUser(token, BlockUserRequest(targetUserId, blocked))
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("שגיאה בחסימה"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("שגיאת תקשורת"))
        }
    }

    /**
     * The response is not inspected, and even an exception yields success, so callers can send
     * this repeatedly without handling errors.
     */
    suspend fun sendTypingIndicator(conversationId: String): Result<Unit> {
        return try {
            val token = authRepository.getAuthHeader()
            apiService.sendTypingIndicator(token, TypingRequest(conversationId))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.success(Unit) // Silently fail
        }
    }

    /**
     * An error status, a missing body or an exception all read as not typing, so this Result is
     * never a failure.
     */
    suspend fun getTypingStatus(conversationId: String): Result<Boolean> {
        return try {
            val token = authRepository.getAuthHeader()
            val response = apiService.getTypingStatus(token, conversationId)
            if (response.isSuccessful) {
                Result.success(response.body()?.isTyping ?: false)
            } else {
                Result.success(false)
            }
        } catch (e: Exception) {
            Result.success(false)
        }
    }

    /**
     * Both pass straight through to AuthRepository, letting callers reach the user id and auth
     * header without holding that repository themselves.
     */
    suspend fun getCurrentUserId(): String? = authRepository.getUserId()
    suspend fun getAuthHeader(): String = authRepository.getAuthHeader()
}
