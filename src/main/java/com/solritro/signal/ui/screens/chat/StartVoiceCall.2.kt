package com.solritro.signal.ui.screens.chat

import android.content.Context
import android.content.Intent
import com.solritro.signal.call.CallActivity
import com.solritro.signal.data.remote.StartCallRequest

internal suspend fun startVoiceCall(
    viewModel: ChatDetailViewModel,
    targetId: String,
    context: Context,
    displayContactName: String?,
    friendAvatarUrl: String?
) {
    try {
        val response = viewModel.apiService.startCall(
            viewModel.getAuthHeader(),
            StartCallRequest(targetId, "voice", true)
        )
        // Unlike the video path, every failure here, including exceptions, ends silently with no
        // message to the user.
        if (!response.isSuccessful) return
        val body = response.body()
        if (body == null || !body.success || body.callId == null) return
        if (CallActivity.isActive()) return
        val intent = Intent(context, CallActivity::class.java).apply {
            putExtra("call_id", body.callId)
            putExtra("call_type", "voice")
            putExtra("caller_name", displayContactName)
            putExtra("caller_image", friendAvatarUrl ?: "")
            putExtra("is_incoming", false)
            // Matches the third StartCallRequest argument, passed as true above.
            putExtra("urgent", true)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        context.startActivity(intent)
    } catch (_: Exception) {}
}
