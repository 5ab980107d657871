/*
 * Receives Firebase Cloud Messaging data messages and turns each one, chosen by its "type" value,
 * into a screen wake-up, an activity launch, a foreground service start or a notification. A
 * refreshed push token is uploaded on an IO coroutine through the injected ApiService, using the
 * header that AuthRepository supplies. Notification channels are created in onCreate, before any
 * handler posts to them. Chat and reaction notifications are skipped when the companion's
 * activeConversationId matches the incoming conversation. Signal alerts and incoming calls try
 * several routes in turn, and the early steps are wrapped in try blocks so that a failure there
 * does not stop the later ones.
 */
package com.solritro.signal.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solritro.signal.call.CallService
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.repository.AuthRepository
import com.solritro.signal.ui.screens.signal.SignalAlertActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ItutFirebaseMessagingService : Hilt_ItutFirebaseMessagingService() {

    /**
     * Used only by sendTokenToServer, together with authRepository, to post the push token.
     */
    @Inject lateinit var apiService: ApiService

    @Inject lateinit var authRepository: AuthRepository

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later token
     * uploads can still launch; Dispatchers.IO moves the network call off the caller's thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "ItutFCM"
        // Channel ids registered in createNotificationChannels; a notification posted to an id
        // that has not been created yet would not be shown on Android 8 and later.
        const val CHANNEL_SIGNAL = "itut_signal"
        const val CHANNEL_CHAT = "itut_chat"
        const val CHANNEL_GUARDIAN = "itut_guardian"

        // Active conversation ID — used to suppress notifications for the active chat
        var activeConversationId: String? = null
    }

    /**
     * Channels are created here, once per service instance, so they exist before onMessageReceived
     * posts anything; creating a channel that already exists does not reset settings the user has
     * changed.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    /**
     * Called when Firebase issues a new registration token; the upload is launched asynchronously
     * so this callback returns at once.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token received")
        // Send token to server
        serviceScope.launch {
            sendTokenToServer(token)
        }
    }

    /**
     * Reads the auth header, then sends the token with the app's version name; failures are only
     * logged, and nothing here retries or stores the token for a later attempt.
     */
    private suspend fun sendTokenToServer(fcmToken: String) {
        try {
            val authHeader = authRepository.getAuthHeader()
            // A header that is exactly the "Bearer " prefix, with nothing after it, is treated as
            // signed out, and the upload is skipped.
            if (authHeader == "Bearer ") return // Not authenticated yet
            val response = apiService.updateFcmToken(
                authHeader,
                com.solritro.signal.data.remote.FcmTokenRequest(
                    fcmToken,
                    com.solritro.signal.BuildConfig.VERSION_NAME
                )
            )
            // A non-2xx response is logged with its status code; network or parse exceptions fall
            // through to the catch below.
            if (response.isSuccessful) {
                Log.d(TAG, "FCM token sent to server successfully")
            } else {
                Log.e(TAG, "Failed to send FCM token: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending FCM token", e)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Messages with no "type" entry are dropped without any log.
        val type = data["type"] ?: return

        // Unknown type strings match no branch and are ignored, the same way the listed signaling
        // types are.
        when (type) {
            "signal" -> handleSignalAlert(data)
            "message" -> handleChatMessage(data)
            "reaction" -> handleReaction(data)
            "guardian_alert" -> handleGuardianAlert(data)
            "im_ok" -> handleImOk(data)
            "friend_request" -> handleFriendRequest(data)
            "incoming_call" -> handleIncomingCall(data)
            "call_answered" -> handleCallAnswered(data)
            "call_ended" -> handleCallEnded(data)
            // Conference Call Signals
            "incoming_conference" -> handleIncomingConference(data)
            "conference_ended" -> { try { startService(Intent(this, CallService::class.java).apply { action = CallService.ACTION_STOP }) } catch (_: Exception) {} }
            // Signaling types: received but not handled here
            "call_signal", "conference_signal", "participant_left", "participant_joined" -> {
            }
        }
    }

    /**
     * Missing fields fall back to defaults, "RING" for the signal type and a generic sender label,
     * so the alert still fires on a partial payload.
     */
    private fun handleSignalAlert(data: Map<String, String>) {
        val signalType = data["signal_type"] ?: "RING"
        val fromName = data["from_name"] ?: "חבר"

        // Wake the screen
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val screenWake = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE,
                "itut:fcm_signal_wake"
            )
            // The 30-second timeout releases the lock on its own; ON_AFTER_RELEASE keeps the
            // screen lit briefly after that release.
            screenWake.acquire(30_000L)
        } catch (_: Exception) {}

        // Try direct activity launch
        try {
            val alertIntent = Intent(this, SignalAlertActivity::class.java).apply {
                putExtra("signal_type", signalType)
                putExtra("from_name", fromName)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }
            // On recent Android versions a background start like this can be blocked or throw; the
            // foreground service and full-screen notification below are the other routes to the
            // same screen.
            startActivity(alertIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Direct activity launch from FCM failed: ${e.message}")
        }

        // ALWAYS start foreground service
        val serviceIntent = Intent(this, SignalAlertService::class.java).apply {
            putExtra("signal_type", signalType)
            putExtra("from_name", fromName)
        }
        // Unlike the steps above, this call is not inside a try, so an exception here also stops
        // the full-screen notification that follows.
        startForegroundService(serviceIntent)
        
        // Show high-priority Full Screen Intent Notification
        showSignalFullScreenNotification(signalType, fromName)
    }

    /**
     * Missing fields default to empty content, an empty conversation id and "TEXT", so a bare
     * payload still produces a plain notification.
     */
    private fun handleChatMessage(data: Map<String, String>) {
        val senderName = data["sender_name"] ?: "הודעה חדשה"
        val content = data["content"] ?: ""
        val conversationId = data["conversation_id"] ?: ""
        val msgType = data["msg_type"] ?: "TEXT"
        // Only the exact string "true" marks a message urgent; any other value, or no value, is
        // non-urgent.
        val isUrgent = data["urgent"] == "true"

        // For urgent messages: force maximum alarm volume, play a tone and wake the screen
        if (isUrgent) {
            // 1. Set alarm volume to maximum
            try {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // Flag 0 changes the volume without showing the system volume UI. The change is
                // not undone anywhere in this class.
                am.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0)
                // 2. Play a loud tone to grab attention
                val tg = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                // The tone plays for 2000 ms on the alarm stream, at volume 100 on ToneGenerator's
                // 0–100 scale.
                tg.startTone(93, 2000) // ~2 second urgent beep
                // The generator is released 2500 ms later, 500 ms after the tone ends, on a
                // main-looper handler so the release does not depend on this callback's thread.
                Handler(Looper.getMainLooper()).postDelayed({ try { tg.release() } catch (_: Exception) {} }, 2500)
            } catch (_: Exception) {}

            // 3. Wake the screen so the notification is visible
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                @Suppress("DEPRECATION")
                val wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "itut:urgent_msg"
                )
                // Auto-releases after 10 seconds. The urgent work above runs even when the
                // conversation is open and the notification below is suppressed.
                wl.acquire(10_000L)
            } catch (_: Exception) {}
        }

        // If the conversation is currently open, don't show a notification
        if (conversationId == activeConversationId) return

        // Urgent messages get a warning emoji on the title and an urgent label on the body, while
        // msgType still decides whether the body is replaced by a media label.
        showChatNotification(
            if (isUrgent) "⚠️ $senderName" else senderName,
            if (isUrgent) "⚠️ דחוף: $content" else content,
            conversationId, msgType
        )
    }

    /**
     * Reactions reuse the chat notification with the default "TEXT" type, so the content text is
     * shown unchanged and no image download is attempted.
     */
    private fun handleReaction(data: Map<String, String>) {
        val senderName = data["sender_name"] ?: "מישהו"
        val conversationId = data["conversation_id"] ?: ""
        val content = data["content"] ?: "סימנ/ה לייק על ההודעה שלך"

        // Suppress if user is looking at this chat
        if (conversationId == activeConversationId) return

        showChatNotification(senderName, content, conversationId)
    }

    /**
     * The fixed id 2001 makes each new guardian alert replace the previous one instead of
     * stacking.
     */
    private fun handleGuardianAlert(data: Map<String, String>) {
        val userName = data["user_name"] ?: "חבר"
        showNotification(
            CHANNEL_GUARDIAN,
            "התראת שומר!",
            "$userName לא הזין את קוד ה-PIN בזמן",
            notificationId = 2001
        )
    }

    /**
     * Fixed id 3001: a newer "im_ok" notice replaces an older one. It is posted on the chat
     * channel, not the guardian channel.
     */
    private fun handleImOk(data: Map<String, String>) {
        val userName = data["user_name"] ?: "חבר"
        showNotification(
            CHANNEL_CHAT,
            "אני בסדר",
            "$userName מצא את הטלפון",
            notificationId = 3001
        )
    }

    /**
     * Fixed id 4001, so only the latest friend request notice is visible at a time.
     */
    private fun handleFriendRequest(data: Map<String, String>) {
        val fromName = data["from_name"] ?: "משתמש"
        showNotification(
            CHANNEL_CHAT,
            "בקשת חברות חדשה",
            "$fromName רוצה להוסיף אותך",
            notificationId = 4001
        )
    }

    /**
     * A payload without "call_id" is dropped before any wake-up or launch; the other fields have
     * defaults.
     */
    private fun handleIncomingCall(data: Map<String, String>) {
        val callId = data["call_id"] ?: return
        val callType = data["call_type"] ?: "voice"
        val callerName = data["caller_name"] ?: "שיחה נכנסת"
        val callerImage = data["caller_image"] ?: ""
        val isUrgent = data["urgent"] == "true"
        val isCallWaiting = data["call_waiting"] == "true"

        // Wake the screen
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "itut:call_wake"
            )
            // Held for at most 30 seconds, then released automatically.
            wl.acquire(30_000L)
        } catch (_: Exception) {}

        // Max alarm volume for urgent calls
        if (isUrgent) {
            try {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                am.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0)
            } catch (_: Exception) {}
        }

        // The call screen is launched when CallActivity.isActive() reports false, or when the
        // payload marks the call as waiting even though a call screen is already active.
        val shouldLaunch = !com.solritro.signal.call.CallActivity.isActive() || isCallWaiting
        
        if (shouldLaunch) {
            // Launch the call screen
            try {
                val alertIntent = Intent(this, com.solritro.signal.call.CallActivity::class.java).apply {
                    putExtra("call_id", callId)
                    putExtra("call_type", callType)
                    // Only the activity receives the waiting-call prefix; the service intent below
                    // gets the plain caller name.
                    val dispName = if (isCallWaiting) "שיחה ממתינה: $callerName" else callerName
                    putExtra("caller_name", dispName)
                    putExtra("caller_image", callerImage)
                    putExtra("is_incoming", true)
                    putExtra("urgent", isUrgent)
                    putExtra("call_waiting", isCallWaiting)
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                }
                startActivity(alertIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch CallActivity", e)
            }
        }

        // Start CallService for the incoming call
        try {
            val serviceIntent = android.content.Intent(this, com.solritro.signal.call.CallService::class.java).apply {
                action = CallService.ACTION_START_INCOMING
                putExtra("call_id", callId)
                putExtra("call_type", callType)
                putExtra("caller_name", callerName)
                putExtra("urgent", isUrgent)
            }
            // The service is started whether or not the activity launch succeeded or was skipped,
            // so the call is still tracked while a call screen is already open.
            startForegroundService(serviceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start CallService: ${e.message}")
        }
    }

    /**
     * Nothing beyond a log entry is done for an answered call here.
     */
    private fun handleCallAnswered(data: Map<String, String>) {
        Log.d(TAG, "Call answered: ${data["call_id"]}")
    }

    private fun handleCallEnded(data: Map<String, String>) {
        val callId = data["call_id"] ?: return
        val reason = data["reason"] ?: ""
        val calleeName = data["callee_name"] ?: ""

        // If this is the current call, stop CallService
        if (com.solritro.signal.call.CallService.currentCallId == callId) {
            // Only stops the service when its current call id equals the ended call's id, so an
            // end message for a different call leaves an ongoing call running.
            val intent = android.content.Intent(this, com.solritro.signal.call.CallService::class.java).apply {
                action = com.solritro.signal.call.CallService.ACTION_STOP
            }
            startService(intent)
        }

        // If rejected, show "rejected" notification
        if (reason == "rejected" && calleeName.isNotEmpty()) {
            // A rejection notice is posted only when reason is "rejected" and a callee name is
            // present; other end reasons show nothing.
            val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = NotificationCompat.Builder(this, CHANNEL_CHAT)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("שיחה נדחתה")
                .setContentText("$calleeName דחה/תה את השיחה")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
            // The id comes from the call id's hash, so repeated end messages for the same call
            // replace one notice instead of adding more.
            notifManager.notify(callId.hashCode(), notification)
        }
    }

    /**
     * A payload without "conference_id" is ignored; the other fields fall back to defaults.
     */
    private fun handleIncomingConference(data: Map<String, String>) {
        val confId = data["conference_id"] ?: return
        val callType = data["call_type"] ?: "voice"
        val creatorName = data["creator_name"] ?: "שיחה קבוצתית"
        val creatorImage = data["creator_image"] ?: ""

        // Wake the screen
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "itut:conf_wake"
            )
            wl.acquire(30_000L)
        } catch (_: Exception) {}

        // Unlike one-to-one calls, there is no call-waiting override: if ConferenceActivity
        // reports itself active, no second screen is launched.
        if (!com.solritro.signal.call.ConferenceActivity.isActive()) {
            // Launch ConferenceActivity
            try {
                val confIntent = Intent(this, com.solritro.signal.call.ConferenceActivity::class.java).apply {
                    putExtra("conference_id", confId)
                    putExtra("call_type", callType)
                    putExtra("creator_name", creatorName)
                    putExtra("creator_image", creatorImage)
                    putExtra("is_incoming", true)
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                }
                startActivity(confIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch ConferenceActivity", e)
            }
        }

        // Start CallService for the incoming conference
        try {
            val serviceIntent = Intent(this, CallService::class.java).apply {
                action = CallService.ACTION_START_INCOMING
                // The conference id goes under the "call_id" extra, so CallService receives it in
                // the same field it uses for a one-to-one call; the caller name carries a
                // group-call prefix.
                putExtra("call_id", confId)
                putExtra("call_type", callType)
                putExtra("caller_name", "שיחה קבוצתית - $creatorName")
            }
            startForegroundService(serviceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start CallService: ${e.message}")
        }
    }

    /**
     * One notification per conversation, with a tap action that opens MainActivity on that
     * conversation and an inline reply action; image messages may also get a downloaded preview.
     */
    private fun showChatNotification(
        senderName: String,
        content: String,
        conversationId: String,
        msgType: String = "TEXT"
    ) {
        // Masking with 0x7FFFFFFF clears the sign bit so the id is never negative, e.g. a hash of
        // -5 (0xFFFFFFFB) becomes 0x7FFFFFFB = 2147483643. Different conversations can still
        // collide on the same id.
        val notifId = conversationId.hashCode() and 0x7FFFFFFF
        
        // Open conversation when notification is tapped
        val contentIntent = Intent(this, com.solritro.signal.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("conversation_id", conversationId)
        }
        // The conversation-based request code keeps each conversation's PendingIntent separate,
        // and FLAG_UPDATE_CURRENT refreshes its extras on every new message.
        val pendingContent = PendingIntent.getActivity(this, notifId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        // Direct Reply action
        val remoteInput = RemoteInput.Builder("reply_text").setLabel("השב...").build()
        // The receiver gets the conversation and notification ids as extras; the typed text
        // arrives under the "reply_text" RemoteInput key, which is mutable only because
        // FLAG_MUTABLE lets the system add that input.
        val replyIntent = Intent(this, com.solritro.signal.service.DirectReplyReceiver::class.java).apply {
            putExtra("conversation_id", conversationId)
            putExtra("notification_id", notifId)
        }
        // Uses notifId + 1 as its request code; Int addition wraps, so an id of 0x7FFFFFFF gives
        // Int.MIN_VALUE here.
        val replyPending = PendingIntent.getBroadcast(this, notifId + 1, replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        val replyAction = NotificationCompat.Action.Builder(
            com.solritro.signal.R.drawable.ic_notification, "השב", replyPending
        ).addRemoteInput(remoteInput).build()

        // Media types show a fixed label instead of the raw content; for IMAGE the content is
        // still used below to find the picture.
        val displayContent = when (msgType) {
            "IMAGE" -> "📷 התקבלה תמונה חדשה"
            "VIDEO" -> "🎥 התקבל וידאו חדש"
            "FILE"  -> "📎 התקבל קובץ חדש"
            "VOICE" -> "🎤 התקבלה הודעה קולית"
            else    -> content
        }

        // Use a larger image preview if it's an image
        val builder = NotificationCompat.Builder(this, CHANNEL_CHAT)
            .setSmallIcon(com.solritro.signal.R.drawable.ic_notification)
            .setContentTitle(senderName)
            .setContentText(displayContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingContent)
            .addAction(replyAction)
            .setAutoCancel(true)

        // The picture is downloaded in this same call, so the notification is delayed by up to the
        // connect and read timeouts, 5 seconds each.
        if (msgType == "IMAGE" && content.isNotEmpty()) {
             // Try to download and show image preview in notification
             var connection: java.net.HttpURLConnection? = null
             try {
                 // The content is split on "|", and the last piece starting with "http" is used,
                 // e.g. "caption|<url>" yields "<url>"; if no piece qualifies, the whole content
                 // is tried as a URL.
                 val urlStr = content.split("|").lastOrNull { it.trim().startsWith("http") }?.trim() ?: content
                 val imageUrl = java.net.URL(urlStr)
                 connection = imageUrl.openConnection() as java.net.HttpURLConnection
                 connection.connectTimeout = 5000
                 connection.readTimeout = 5000
                 val options = android.graphics.BitmapFactory.Options().apply {
                     // inSampleSize 2 halves each dimension, so a 1200×800 image decodes to
                     // 600×400, a quarter of the pixels.
                     inSampleSize = 2 
                 }
                 // decodeStream returns null for data it cannot decode, in which case the
                 // notification is posted without a preview.
                 val bitmap = android.graphics.BitmapFactory.decodeStream(connection.inputStream, null, options)
                 if (bitmap != null) {
                     builder.setStyle(NotificationCompat.BigPictureStyle()
                         .bigPicture(bitmap)
                         .setSummaryText(displayContent))
                     builder.setLargeIcon(bitmap)
                 }
             } catch (e: Exception) {
                 Log.d(TAG, "Could not load image for notification: ${e.message}")
             } finally {
                 // The connection is closed whether the download succeeded or threw.
                 try { connection?.disconnect() } catch (_: Exception) {}
             }
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Posting with the conversation's id replaces that conversation's previous notification
        // rather than adding another.
        notificationManager.notify(notifId, builder.build())
    }

    /**
     * Generic notification that opens MainActivity in a fresh task. All callers share request code
     * 0, and the intents are identical, so they share one PendingIntent.
     */
    private fun showNotification(channelId: String, title: String, body: String, notificationId: Int) {
        val intent = Intent(this, com.solritro.signal.MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK restarts the app's task, so tapping does not
            // return to whatever screen was open before.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(com.solritro.signal.R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Registers the three channels in one call; importance and sound are fixed once a channel
     * exists, so later changes here would not reach existing installs.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)

        // Signal channel: MAX importance + bypass DND
        val signalChannel = NotificationChannel(
            CHANNEL_SIGNAL, "איתותים", NotificationManager.IMPORTANCE_MAX
        ).apply {
            description = "התראות איתור טלפון"
            enableVibration(true)
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        // Chat channel: HIGH importance + sound for new messages
        val soundUri = android.net.Uri.parse("android.resource://$packageName/${com.solritro.signal.R.raw.notification_sound}")
        val audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val chatChannel = NotificationChannel(
            CHANNEL_CHAT, "הודעות", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "הודעות צ'אט"
            setSound(soundUri, audioAttributes)
            enableVibration(true)
        }

        val guardianChannel = NotificationChannel(
            CHANNEL_GUARDIAN, "מצב שומר", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "התראות מצב שומר"
            enableVibration(true)
            setBypassDnd(true)
        }

        manager.createNotificationChannels(listOf(signalChannel, chatChannel, guardianChannel))
    }

    private fun showSignalFullScreenNotification(signalType: String, fromName: String) {
        val manager = getSystemService(NotificationManager::class.java)
        
        // Deleting and then recreating the channel makes sure the alarm sound, vibration and
        // importance set below take effect, since an existing channel keeps its original settings.
        manager.deleteNotificationChannel("signal_fullscreen")
        val channel = NotificationChannel(
            "signal_fullscreen",
            "איתות חירום - מסך מלא",
            NotificationManager.IMPORTANCE_MAX
        ).apply {
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // Pattern values alternate wait and vibrate times in milliseconds: 0 ms wait, then
            // three 1000 ms pulses separated by 500 ms pauses, 4000 ms in total.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
            val sound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM)
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            setSound(sound, audioAttributes)
        }
        manager.createNotificationChannel(channel)

        val fullScreenIntent = Intent(this, SignalAlertActivity::class.java).apply {
            putExtra("signal_type", signalType)
            putExtra("from_name", fromName)
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Fixed request codes 1001 and 1002 with FLAG_UPDATE_CURRENT mean that a later signal
        // reuses these PendingIntents and carries the newest extras.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this, 1001, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, SignalAlertService::class.java).apply {
            action = SignalAlertService.ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 1002, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing and not auto-cancelled, so tapping opens the alert screen without dismissing it;
        // the stop action sends ACTION_STOP to SignalAlertService.
        val notif = NotificationCompat.Builder(this, "signal_fullscreen")
            .setSmallIcon(com.solritro.signal.R.drawable.ic_notification)
            .setContentTitle("🚨 איתות מ-$fromName")
            .setContentText(getSignalText(signalType))
            .setSubText("לחץ כדי לפתוח")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(getSignalText(signalType) + "\n\n👆 לחץ על ההתראה כדי לפתוח מסך מצאתי")
                .setBigContentTitle("🚨 איתות מ-$fromName"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                "❌ מצאתי! הפסק", stopPendingIntent)
            .addAction(android.R.drawable.ic_menu_view,
                "👁 פתח מסך", fullScreenPendingIntent)
            .setAutoCancel(false)
            .setOngoing(true)
            .setColorized(true)
            .setColor(0xFFD32F2F.toInt())
            .build()

        // Posted under the id constant that SignalAlertService exposes, so it replaces, or is
        // replaced by, any notification that uses the same id.
        manager.notify(SignalAlertService.ALERT_NOTIFICATION_ID, notif)
    }

    /**
     * Maps the signal type to the body text; any unlisted type, including an unexpected server
     * value, gets the generic wording.
     */
    private fun getSignalText(type: String) = when (type) {
        "FLASH_SCREEN" -> "מבהיר את המסך"
        "FLASH_LIGHT"  -> "מפעיל פלאש"
        "ALL"          -> "מפעיל את כל האיתותים"
        "VIBRATE"      -> "הפעל רטט על המכשיר"
        "RING"         -> "מצלצל על המכשיר שלך"
        else           -> "שולח איתות"
    }
}
