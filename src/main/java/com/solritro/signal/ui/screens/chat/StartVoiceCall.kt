/*
 * Asks the server to start a voice call to a target and, on success, opens the call screen. The
 * request goes through the view model's API service with its auth header. A body with a success
 * flag and a call id launches CallActivity with the call details as extras. Every failure, whether
 * a rejected body, an HTTP error or a thrown exception, ends in a toast posted on the main
 * dispatcher.
 */
package com.solritro.signal.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.solritro.signal.call.CallActivity
import com.solritro.signal.data.remote.StartCallRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun startVoiceCall(
    viewModel: ChatDetailViewModel,
    targetId: String,
    context: Context,
    displayContactName: String?,
    friendAvatarUrl: String?,
    urgent: Boolean = false,
) {
    try {
        val token = viewModel.getAuthHeader()
        val request = StartCallRequest(targetId, "voice", urgent)
        val response = viewModel.apiService.startCall(token, request)
        
        if (response.isSuccessful) {
            val body = response.body()
            // The success flag alone is not enough, because the call id must also be present to
            // launch the screen.
            if (body != null && body.success && body.callId != null) {
                // If a call screen is already active, nothing is launched and no toast is shown.
                if (!CallActivity.isActive()) {
                    val intent = Intent(context, CallActivity::class.java).apply {
                        putExtra("call_id", body.callId)
                        putExtra("call_type", "voice")
                        putExtra("caller_name", displayContactName)
                        // Passes an empty string, not null, when no avatar URL is known.
                        putExtra("caller_image", friendAvatarUrl ?: "")
                        putExtra("is_incoming", false)
                        putExtra("call_waiting", body.callWaiting)
                        putExtra("urgent", urgent)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    context.startActivity(intent)
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, body?.message ?: "שגיאה בהתחלת שיחה", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            val errorJson = response.errorBody()?.string() ?: ""
            val errorMsg = try {
                // A 404 whose body lacks a message field, or whose body is not valid JSON, gives
                // the fallback text followed by 404.
                JSONObject(errorJson).optString("message", "שגיאה ${response.code()}")
            } catch (e: Exception) {
                "שגיאה ${response.code()}"
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "שגיאת רשת: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
