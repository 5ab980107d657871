/*
 * Reads an "action" extra from each launching or re-delivered intent and acts on it. "login", the
 * default, either stores a given token and user id or logs in with a username and password, then
 * opens MainActivity. "call" and "conference" copy selected extras into CallActivity or
 * ConferenceActivity. Any other action just closes. onCreate and onNewIntent both route through
 * handleIntent, so a reused instance acts like a fresh one.
 */
package com.solritro.signal

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.solritro.signal.call.CallActivity
import com.solritro.signal.call.ConferenceActivity
import com.solritro.signal.data.repository.AuthRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class TestLoginActivity : Hilt_TestLoginActivity() {

    /**
     * Hilt fills this during super.onCreate, so it is ready by the time handleIntent runs.
     */
    @Inject
    lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val action = intent.getStringExtra("action") ?: "login"

        // Each branch finishes this activity, except a login whose credentials are missing.
        when (action) {
            "login" -> {
                val token = intent.getStringExtra("token")
                val userId = intent.getStringExtra("userId")
                // A token with a user id takes priority; the password path is used only when
                // either of them is absent.
                if (token != null && userId != null) {
                    // Storing runs on the IO dispatcher, then switches to Main because
                    // startActivity and finish belong on the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        authRepository.saveAuthDirect(token, userId)
                        withContext(Dispatchers.Main) {
                            startActivity(Intent(this@TestLoginActivity, MainActivity::class.java))
                            finish()
                        }
                    }
                } else {
                    // If the username or password is absent, the method returns with nothing
                    // started and the activity left open.
                    val username = intent.getStringExtra("username") ?: return
                    val password = intent.getStringExtra("password") ?: return
                    CoroutineScope(Dispatchers.IO).launch {
                        // MainActivity opens once login returns, whatever its outcome.
                        authRepository.login(username, password)
                        withContext(Dispatchers.Main) {
                            startActivity(Intent(this@TestLoginActivity, MainActivity::class.java))
                            finish()
                        }
                    }
                }
            }
            "call" -> {
                // A missing call_type becomes "voice", the name and image become empty strings,
                // the flags become false, and call_id is passed as is, even when null.
                val callIntent = Intent(this, CallActivity::class.java).apply {
                    putExtra("call_id", intent.getStringExtra("call_id"))
                    putExtra("call_type", intent.getStringExtra("call_type") ?: "voice")
                    putExtra("caller_name", intent.getStringExtra("caller_name") ?: "")
                    putExtra("caller_image", intent.getStringExtra("caller_image") ?: "")
                    putExtra("is_incoming", intent.getBooleanExtra("is_incoming", false))
                    putExtra("auto_accept", intent.getBooleanExtra("auto_accept", false))
                    // With SINGLE_TOP, a CallActivity already on top gets this intent through
                    // onNewIntent instead of a new instance.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(callIntent)
                finish()
            }
            "conference" -> {
                // A missing call_type here becomes "video" and the creator name becomes an empty
                // string.
                val confIntent = Intent(this, ConferenceActivity::class.java).apply {
                    putExtra("conference_id", intent.getStringExtra("conference_id"))
                    putExtra("call_type", intent.getStringExtra("call_type") ?: "video")
                    putExtra("creator_name", intent.getStringExtra("creator_name") ?: "")
                    putExtra("is_incoming", intent.getBooleanExtra("is_incoming", false))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(confIntent)
                finish()
            }
            else -> finish()
        }
    }
}
