package com.solritro.signal.data.repository

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.solritro.signal.R

/**
 * Signs in with a Google account on the device through Credential Manager. The result is the
 * Google ID token, which the server checks at auth/google.php.
 */
object GoogleAuthHelper {

    suspend fun signIn(context: Context): Result<String> {
        return try {
            val googleIdOption = GetGoogleIdOption.Builder()
                // Every Google account on the device is offered, not only ones used here before.
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(context.getString(R.string.default_web_client_id))
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            val credential = CredentialManager.create(context).getCredential(context, request).credential
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                Result.success(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                Result.failure(Exception("סוג חשבון לא נתמך"))
            }
        } catch (e: NoCredentialException) {
            Result.failure(Exception("לא נמצא חשבון Google במכשיר"))
        } catch (e: GetCredentialException) {
            Result.failure(Exception("ההתחברות עם Google נכשלה"))
        } catch (e: Exception) {
            Result.failure(Exception("שגיאה בהתחברות עם Google"))
        }
    }
}
