/*
 * Asks the server to start a video call with a target and, on success, opens the call screen as an
 * outgoing call. Failures appear as toasts on the main thread: an HTTP error shows the server's
 * message field or a status-code text, a rejected or incomplete reply goes to
 * showStartCallMessage, and any thrown exception becomes a network-error toast.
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

internal suspend fun startVideoCall(
    viewModel: ChatDetailViewModel,
    targetId: String,
    context: Context,
    displayContactName: String?,
    friendAvatarUrl: String?
) {
    try {
        val response = viewModel.apiService.startCall(
            viewModel.getAuthHeader(),
            StartCallRequest(targetId, "video")
        )
        if (!response.isSuccessful) {
            val errBody = response.errorBody()?.string().orEmpty()
            val errMsg = try {
                // optString uses the status-code text when the JSON has no message key, and
                // unparsable bodies fall to the catch, which gives the same text.
                JSONObject(errBody).optString("message", "שגיאה ${response.code()}")
            } catch (_: Exception) {
                "שגיאה ${response.code()}"
            }
            // Switching to Dispatchers.Main keeps the UI call on the main thread wherever this
            // suspend function is running.
            withContext(Dispatchers.Main) { showErrorMessage(context, errMsg) }
            return
        }
        val body = response.body()
        if (body == null || !body.success || body.callId == null) {
            withContext(Dispatchers.Main) { showStartCallMessage(context, body) }
            return
        }
        // This is checked only after the server has created the call, so an already active call
        // screen leaves the new call id unused.
        if (CallActivity.isActive()) return
        val intent = Intent(context, CallActivity::class.java).apply {
            putExtra("call_id", body.callId)
            putExtra("call_type", "video")
            putExtra("caller_name", displayContactName)
            // A missing avatar URL is passed as an empty string instead of null.
            putExtra("caller_image", friendAvatarUrl ?: "")
            putExtra("is_incoming", false)
            putExtra("call_waiting", body.callWaiting)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "שגיאת רשת: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
