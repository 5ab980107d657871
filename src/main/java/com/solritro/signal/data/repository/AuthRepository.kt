/*
 * Keeps the signed-in session in a preferences DataStore and exposes it as flows that re-emit on
 * every change. The three sign-in paths (login, register, loginWithGoogle) call the ApiService and
 * write the returned token, user id, names and admin flag through saveAuth. They then send the
 * device's Firebase messaging token to the backend, using the fresh token as a Bearer header.
 * saveAuth also copies the token into the "auth_data" SharedPreferences, and logout clears both
 * stores. Any failure during sign-in becomes a Result.failure instead of a thrown exception.
 */
package com.solritro.signal.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.firebase.messaging.FirebaseMessaging
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.remote.FcmTokenRequest
import com.solritro.signal.data.remote.LoginRequest
import com.solritro.signal.data.remote.RegisterRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

// Preferences store holding the auth session
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_prefs")

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiService: ApiService
) {
    companion object {
        /**
         * Every value, including the admin flag, is stored as a string; KEY_USERNAME is written by
         * saveAuth but no flow or getter here reads it.
         */
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_USER_ID = stringPreferencesKey("user_id")
        private val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_IS_ADMIN = stringPreferencesKey("is_admin")
        private val KEY_AVATAR_URL = stringPreferencesKey("avatar_url")
    }

    // A session counts as present only when a non-empty token is stored; after logout clears the
    // store this emits false.
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { prefs ->
        !prefs[KEY_TOKEN].isNullOrEmpty()
    }

    val userId: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_USER_ID]
    }

    val displayName: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_DISPLAY_NAME]
    }

    // Only the exact string "true" maps to true, so a missing key (fresh install or after logout)
    // reads as not admin.
    val isAdmin: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_IS_ADMIN] == "true"
    }

    val avatarUrl: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_AVATAR_URL]
    }

    // Overwrites the cached profile fields without touching the token or user id.
    suspend fun saveProfileCache(displayName: String, avatarUrl: String?, isAdmin: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_DISPLAY_NAME] = displayName
            prefs[KEY_IS_ADMIN] = if (isAdmin) "true" else "false"
            // A null avatarUrl keeps whatever URL was cached before rather than erasing it.
            avatarUrl?.let { prefs[KEY_AVATAR_URL] = it }
        }
    }

    // first() takes a single snapshot of the store, so callers get the current value without
    // staying subscribed.
    suspend fun getToken(): String? {
        return context.dataStore.data.first()[KEY_TOKEN]
    }

    suspend fun getUserId(): String? {
        return context.dataStore.data.first()[KEY_USER_ID]
    }

    // Stores a session from an externally obtained token and id, blanking display name and
    // username and resetting the admin flag to false through the default.
    suspend fun saveAuthDirect(token: String, userId: String) {
        saveAuth(token, userId, "", "")
    }

    private suspend fun saveAuth(
        token: String,
        userId: String,
        displayName: String,
        username: String,
        isAdmin: Boolean = false
    ) {
        // All five keys are written in one edit transaction, so observers never see a new token
        // paired with the previous user's id.
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER_ID] = userId
            prefs[KEY_DISPLAY_NAME] = displayName
            prefs[KEY_USERNAME] = username
            prefs[KEY_IS_ADMIN] = if (isAdmin) "true" else "false"
        }

        // Also save the token to SharedPreferences
        context.getSharedPreferences("auth_data", Context.MODE_PRIVATE)
            .edit()
            .putString("auth_token", token)
            .apply()
    }

    suspend fun login(username: String, password: String): Result<String> {
        return try {
            val response = apiService.login(LoginRequest(username, password))
            val body = response.body()
            // The body's success flag must be true as well as the HTTP status, otherwise the
            // server's message or a fixed fallback becomes the failure. A null token or userId on
            // success throws from !! and is caught below as a failure.
            if (response.isSuccessful && body != null && body.success) {
                // The username doubles as the display name here.
                saveAuth(body.token!!, body.userId!!, username, username, body.isAdmin)
                // Runs after saveAuth because registerFcmToken reads the token just stored; its
                // own errors are only logged and never fail the login.
                registerFcmToken()
                Result.success(body.userId!!)
            } else {
                Result.failure(Exception(body?.message ?: "Login failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun register(username: String, password: String, displayName: String): Result<String> {
        return try {
            val response = apiService.register(RegisterRequest(username, password, displayName))
            val body = response.body()
            if (response.isSuccessful && body != null && body.success) {
                // Unlike login, this caches the display name entered at registration.
                saveAuth(body.token!!, body.userId!!, displayName, username, body.isAdmin)
                registerFcmToken()
                Result.success(body.userId!!)
            } else {
                Result.failure(Exception(body?.message ?: "Registration failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun loginWithGoogle(idToken: String): Result<String> {
        return try {
            val response = apiService.loginWithGoogle(mapOf("idToken" to idToken))
            val body = response.body()
            if (response.isSuccessful && body != null && body.success) {
                // Google sign-in caches blank names; saveProfileCache can fill them in later.
                saveAuth(body.token!!, body.userId!!, "", "", body.isAdmin)
                registerFcmToken()
                Result.success(body.userId!!)
            } else {
                Result.failure(Exception(body?.message ?: "Google login failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout() {
        // clear() removes every key, including profile fields cached through saveProfileCache.
        context.dataStore.edit { it.clear() }
        // The copy of the token kept for the notification reply goes too.
        context.getSharedPreferences("auth_data", Context.MODE_PRIVATE).edit().remove("auth_token").apply()
    }

    // With no token stored this returns "Bearer " with nothing after it, which registerFcmToken
    // checks for.
    suspend fun getAuthHeader(): String {
        val token = getToken() ?: ""
        return "Bearer $token"
    }

    suspend fun registerFcmToken() {
        try {
            val fcmToken = FirebaseMessaging.getInstance().token.await()
            val bearerToken = getAuthHeader()
            // Skips the upload when no session exists, for example if called before any sign-in.
            if (bearerToken == "Bearer ") return

            // A blank messaging token is silently dropped; a non-blank one is sent together with
            // the app's version name.
            if (!fcmToken!!.isBlank()) {
                val response = apiService.updateFcmToken(
                    bearerToken,
                    FcmTokenRequest(fcmToken, com.solritro.signal.BuildConfig.VERSION_NAME)
                )
                if (response.isSuccessful) {
                    Log.d("AuthRepo", "FCM token registered successfully")
                } else {
                    Log.e("AuthRepo", "FCM token registration failed: ${response.code()}")
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failed Firebase token fetch, is only logged, so callers
            // carry on as if registration succeeded.
            Log.e("AuthRepo", "Error registering FCM token", e)
        }
    }
}
