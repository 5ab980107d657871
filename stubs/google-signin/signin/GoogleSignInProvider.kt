// Stand-in for Google's sign-in service behind Credential Manager (on a phone: Play services'
// credential provider and the device's Google account), which can't be had here. The served
// androidx.credentials library finds it as a phone's library finds Play services' provider: by the
// "androidx.credentials.CREDENTIAL_PROVIDER_KEY" meta-data of a service in the app's package info,
// which the host (the tests' BackendRule, and so the start) registers. For a GetGoogleIdOption it
// hands back a Google ID token for the account in the system property "itut.google_account"
// ("<email>:<display name>", default "google.user@example.com:Google User"; "" for a device
// without a Google account). The token has the form "google-id-token:<email>:<display name>",
// which the backend replacement accepts at auth/google.php.
package signin

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class GoogleSignInProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val account = System.getProperty("itut.google_account") ?: "google.user@example.com:Google User"
        val email = account.substringBefore(':')
        executor.execute {
            if (email.isBlank() || request.credentialOptions.none { it is GetGoogleIdOption }) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val name = account.substringAfter(':', email)
                callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                    .setId(email).setIdToken("google-id-token:$email:$name").setDisplayName(name).build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Google's sign-in service saves no credentials")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onResult(null) }
}
