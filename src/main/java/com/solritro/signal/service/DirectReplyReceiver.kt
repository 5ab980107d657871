package com.solritro.signal.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.solritro.signal.data.remote.ApiClient
import com.solritro.signal.data.remote.SendMessageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sends the text typed into a chat notification's inline reply as a message to that
 * conversation. It runs outside Hilt, so it uses the token that sign-in also keeps in the
 * "auth_data" preferences. On success the notification is cleared; on failure it is replaced by
 * one that says the reply was not sent.
 */
class DirectReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val replyText = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply_text")?.toString()?.trim()
        val conversationId = intent.getStringExtra("conversation_id") ?: return
        val notificationId = intent.getIntExtra("notification_id", 0)
        if (replyText.isNullOrEmpty() || conversationId.isEmpty()) return

        val appContext = context.applicationContext
        // Keeps the receiver alive while the request runs; null when onReceive is called directly.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val sent = try {
                val token = appContext.getSharedPreferences("auth_data", Context.MODE_PRIVATE)
                    .getString("auth_token", null)
                if (token.isNullOrEmpty()) {
                    false
                } else {
                    val apiService = ApiClient.provideApiService(ApiClient.provideOkHttpClient())
                    val response = apiService.sendMessage(
                        "Bearer $token",
                        SendMessageRequest(conversationId = conversationId, content = replyText, type = "TEXT")
                    )
                    response.isSuccessful && response.body()?.success == true
                }
            } catch (e: Exception) {
                Log.e("DirectReply", "Reply failed", e)
                false
            }

            val manager = appContext.getSystemService(NotificationManager::class.java)
            if (sent) {
                manager.cancel(notificationId)
            } else {
                val notification = NotificationCompat.Builder(appContext, ItutFirebaseMessagingService.CHANNEL_CHAT)
                    .setSmallIcon(com.solritro.signal.R.drawable.ic_notification)
                    .setContentTitle("התשובה לא נשלחה")
                    .setContentText(replyText)
                    .setAutoCancel(true)
                    .build()
                manager.notify(notificationId, notification)
            }
            pendingResult?.finish()
        }
    }
}
