// Stand-in for androidx.credentials (Credential Manager), which is not served here, with only the
// members GoogleAuthHelper calls. Google's sign-in service behind it can't be reached either: for a
// GetGoogleIdOption it hands back a Google ID token for the account in the system property
// "itut.google_account" ("<email>:<display name>", default "google.user@example.com:Google User";
// set it to "" for a device without a Google account). The token has the form
// "google-id-token:<email>:<display name>", which the backend replacement accepts at auth/google.php.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = StandInCredentialManager()
    }
}

private class StandInCredentialManager : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        if (request.credentialOptions.none { it is GetGoogleIdOption }) {
            throw NoCredentialException("No credential of the requested type")
        }
        val account = System.getProperty("itut.google_account") ?: "google.user@example.com:Google User"
        val email = account.substringBefore(':')
        if (email.isBlank()) throw NoCredentialException("No Google account on this device")
        val displayName = account.substringAfter(':', email)
        val data = Bundle().apply {
            putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, "google-id-token:$email:$displayName")
        }
        return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
    }
}

abstract class CredentialOption(val type: String)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()

        fun addCredentialOption(credentialOption: CredentialOption): Builder = apply { options.add(credentialOption) }

        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

abstract class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)
