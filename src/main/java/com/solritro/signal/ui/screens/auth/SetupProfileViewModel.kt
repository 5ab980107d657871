/*
 * Wraps the profile setup and edit calls to the remote API as suspend functions that the caller
 * runs in a coroutine. Each network method first gets the auth header from the repository. It then
 * reports either a success flag or a nullable body, and turns any thrown exception into false or
 * null. Only a confirmed display-name update and a local avatar choice write to the shared profile
 * cache.
 */
package com.solritro.signal.ui.screens.auth

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.ProfileResponse
import com.solritro.signal.data.remote.UpdateProfileRequest
import com.solritro.signal.data.repository.AuthRepository
import com.solritro.signal.data.repository.ProfileCache
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@HiltViewModel
class SetupProfileViewModel @Inject constructor(
    private val apiService: ApiService,
    private val authRepository: AuthRepository,
    private val profileCache: ProfileCache
) : ViewModel() {

    suspend fun saveProfile(firstName: String, lastName: String): Boolean {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val response = apiService.setupProfile(
                authHeader,
                mapOf("firstName" to firstName, "lastName" to lastName)
            )
            // Succeeds only when the HTTP status is 2xx and the body reports success, so a missing
            // body or a null flag gives false.
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun uploadAvatar(context: Context, uri: Uri): Boolean {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val contentResolver = context.contentResolver
            // If the provider returns no stream, the method returns false before any request is
            // sent.
            val inputStream = contentResolver.openInputStream(uri) ?: return false
            // use closes the stream after reading, and the whole image is held in memory.
            val bytes = inputStream.use { it.readBytes() }

            // Detect MIME type from URI, default to image/jpeg
            val mime = contentResolver.getType(uri) ?: "image/jpeg"
            // The extension only sets the uploaded file name, so image/webp gives avatar.webp,
            // while image/gif falls to jpg even though the part keeps the image/gif type.
            val ext = when {
                mime.contains("png") -> "png"
                mime.contains("webp") -> "webp"
                else -> "jpg"
            }

            // A type string that cannot be parsed gives a null media type.
            val requestBody = bytes.toRequestBody(mime.toMediaTypeOrNull())
            val filePart = MultipartBody.Part.createFormData(
                "file",
                "avatar.$ext",
                requestBody
            )
            val response = apiService.uploadAvatar(authHeader, filePart)
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getProfile(): ProfileResponse? {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val response = apiService.getProfile(authHeader)
            // A failed status also returns null, so callers cannot tell it apart from a thrown
            // error.
            if (response.isSuccessful) response.body() else null
        } catch (_: Exception) { null }
    }

    suspend fun updateDisplayName(displayName: String): Boolean {
        return try {
            val authHeader = authRepository.getAuthHeader()
            val response = apiService.updateProfile(authHeader, UpdateProfileRequest(displayName, null))
            // The cached name changes only once the server has stored it.
            (response.isSuccessful && response.body()?.success == true).also { if (it) profileCache.updateDisplayName(displayName) }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only the cache changes here, and no request is sent.
     */
    fun updateLocalAvatar(uri: Uri) {
        profileCache.updateLocalAvatar(uri)
    }
}
