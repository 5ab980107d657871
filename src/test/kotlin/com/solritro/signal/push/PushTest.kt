/*
 * Feeds the pushes the backend recorded for dana into
 * ItutFirebaseMessagingService.onMessageReceived, then checks the notifications, activities and
 * services that follow under Robolectric. @Before registers dana and avi as friends, has avi open
 * a conversation and creates the messaging service without starting it. deliver takes the latest
 * recorded push of a type and passes on only its data map, so each test first triggers a server
 * action as avi or dana, then delivers its push. Chat notifications are posted under chatId,
 * derived from the conversation id, while the other kinds here use fixed ids or the call id's
 * hash.
 */
package com.solritro.signal.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.solritro.signal.BackendRule
import com.solritro.signal.MainActivity
import com.solritro.signal.R
import com.solritro.signal.call.CallService
import com.solritro.signal.service.ItutFirebaseMessagingService
import com.solritro.signal.service.SignalAlertService
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var me: BackendRule.User
    lateinit var avi: BackendRule.User
    lateinit var conv: String
    lateinit var fcm: ItutFirebaseMessagingService
    /**
     * Shadow of the application, whose queues of started activities and services the tests drain
     * with nextStartedActivity and nextStartedService.
     */
    val app get() = shadowOf(server.context as android.app.Application)
    val nm get() = shadowOf(server.context.getSystemService(NotificationManager::class.java))
    /**
     * Masks the sign bit so the id is never negative; a hash of -5 gives 2147483643.
     */
    val chatId get() = conv.hashCode() and 0x7FFFFFFF

    @Before fun friends() {
        me = server.register("dana"); avi = server.register("avi", displayName = "אבי")
        server.befriend(me, avi)
        conv = avi("messages/start_conversation.php", "targetUserId" to me.id)["conversationId"].asString
        // Only onCreate runs here; each test drives the service by calling onMessageReceived
        // itself.
        fcm = Robolectric.buildService(ItutFirebaseMessagingService::class.java).create().get()
    }

    fun avi(path: String, vararg kv: Pair<String, Any?>) = server.api(path, avi.token, mapOf(*kv))
    fun send(text: String, vararg kv: Pair<String, Any?>) = avi("messages/send.php", "conversationId" to conv, "content" to text, *kv)
    /**
     * Throws if no push of that type was recorded for dana; the "x" destination plays no part,
     * since only the data map is passed on.
     */
    fun deliver(type: String) = fcm.onMessageReceived(RemoteMessage.Builder("x").setData(server.backend.pushesFor(me.id).last { it.data["type"] == type }.data).build())
    /**
     * Renders a notification as "title: text"; fails if nothing is posted under that id.
     */
    fun note(id: Int) = nm.getNotification(id).extras.run { "${getCharSequence(Notification.EXTRA_TITLE)}: ${getCharSequence(Notification.EXTRA_TEXT)}" }
    /**
     * Lists the extras' values sorted by key, so expected strings give values in key order; for
     * example, a signal intent renders as ".service.SignalAlertService null [אבי, VIBRATE]".
     */
    fun started(i: Intent?) = "${i!!.component!!.shortClassName} ${i.action} ${i.extras!!.keySet().sorted().map(i.extras!!::get)}"
    fun reply() {
        send("מתי?"); deliver("message")
        val a = nm.getNotification(chatId).actions[0]
        // Fires the first action's PendingIntent with a RemoteInput result under "reply_text",
        // just as an inline reply typed in the notification would.
        a.actionIntent.send(server.context, 0, Intent().also { RemoteInput.addResultsToIntent(a.remoteInputs, it, bundleOf("reply_text" to "עכשיו")) })
        // Runs the main looper so the component receiving the reply handles it before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Uploads an 8x8 PNG as avi and cuts fileUrl out of the raw response text, which relies on the
     * backend writing "fileUrl":" with no spaces.
     */
    fun upload() = OkHttpClient().newCall(Request.Builder().url(server.backend.baseUrl() + "messages/upload.php").header("Authorization", "Bearer ${avi.token}")
        .post(MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.png", ByteArrayOutputStream()
            .also { ImageIO.write(BufferedImage(8, 8, 1), "png", it) }.toByteArray().toRequestBody("image/png".toMediaType())).build()).build())
        .execute().body!!.string().substringAfter("fileUrl\":\"").substringBefore('"')

    @Test // the chat notification opens that chat; while it is open its pushes stay silent
    fun chatNotificationOpensTheChatWhichThenStaysQuiet() {
        server.onboarded(); server.signIn(me).close()
        send("שלום"); deliver("message")
        assertEquals("אבי: שלום", note(chatId))
        // Opens MainActivity with the notification's own content intent, then waits until the
        // service reports this conversation as active.
        ActivityScenario.launch<MainActivity>(shadowOf(nm.getNotification(chatId).contentIntent).savedIntent).use {
            compose.waitUntil(10_000) { compose.waitForIdle(); ItutFirebaseMessagingService.activeConversationId == conv }
            send("עוד"); deliver("message")
            // The text is still the first message's, so the push that arrived while the chat was
            // open did not repost the notification.
            assertEquals("אבי: שלום", note(chatId))
        }
    }

    @Test // image preview from the backend, urgent alarm, reaction
    fun imageUrgentAndReactionPushesNotify() {
        // The content of the image message is the uploaded file's URL; the notification must carry
        // the fetched picture as EXTRA_PICTURE.
        send(upload(), "type" to "IMAGE"); deliver("message")
        assertEquals("אבי: 📷 התקבלה תמונה חדשה", note(chatId))
        assertNotNull(nm.getNotification(chatId).extras.get(Notification.EXTRA_PICTURE))
        send("בוא", "urgent" to true); deliver("message")
        assertEquals("⚠️ אבי: ⚠️ דחוף: בוא", note(chatId))
        val am = server.context.getSystemService(AudioManager::class.java)
        // An urgent message raises the alarm stream to its maximum volume and holds a wake lock.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Dana's own message id, so that avi's reaction targets a message of hers.
        val mine = server.api("messages/send.php", me.token, mapOf("conversationId" to conv, "content" to "היי"))["message"].asJsonObject["id"]
        avi("messages/react.php", "message_id" to mine.asString, "emoji" to "👍"); deliver("reaction")
        assertEquals("אבי: הגיב/ה 👍 על ההודעה שלך", note(chatId))
    }

    @Test
    fun friendRequestImOkAndGuardianAlertNotify() {
        deliver("friend_request")
        avi("signal/im_ok.php"); deliver("im_ok")
        // Starts a guardian session that notifies dana; its session id comes back in message and
        // is alerted at once.
        val g = avi("guardian/start.php", "pin" to "1234", "durationMinutes" to 5, "notifyFriendIds" to listOf(me.id))["message"]
        avi("guardian/alert.php", "sessionId" to g.asString); deliver("guardian_alert")
        assertEquals(listOf("בקשת חברות חדשה: אבי רוצה להוסיף אותך", "אני בסדר: אבי מצא את הטלפון", "התראת שומר!: אבי לא הזין את קוד ה-PIN בזמן"),
            listOf(4001, 3001, 2001).map(::note))
        assertEquals("itut_guardian", nm.getNotification(2001).channelId)
    }

    @Test
    fun signalOpensTheAlertStartsTheSignalServiceAndAFullScreenNotice() {
        avi("signal/send.php", "targetUserId" to me.id, "signalType" to "VIBRATE"); deliver("signal")
        assertEquals(".ui.screens.signal.SignalAlertActivity null [אבי, VIBRATE]", started(app.nextStartedActivity))
        val svc = app.nextStartedService
        assertEquals(".service.SignalAlertService null [אבי, VIBRATE]", started(svc))
        assertNotNull(nm.getNotification(1001).fullScreenIntent)
        // The service is built with the exact intent that was started, so onStartCommand sees the
        // same extras.
        Robolectric.buildService(SignalAlertService::class.java, svc).create().startCommand(0, 1)
        assertTrue(shadowOf(server.context.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test // ring, the caller's hang-up stops it, a refusal is told; call_signal stays ignored
    fun callPushesRingStopAndTellOfRefusal() {
        val call = avi("call/start.php", "calleeId" to me.id, "callType" to "video")["callId"].asString
        deliver("incoming_call")
        // Extras again in key order: the call id and call type, then the remaining values.
        assertEquals(".call.CallActivity null [$call, video, false, , אבי, true, false]", started(app.nextStartedActivity))
        val ring = Robolectric.buildService(CallService::class.java, app.nextStartedService).create().startCommand(0, 1)
        assertEquals(call, CallService.currentCallId)
        // Nothing is asserted here; if call_signal had started anything, the next
        // nextStartedService would return that intent rather than the stop intent.
        avi("call/signal.php", "callId" to call, "signalType" to "offer", "signalData" to "sdp"); deliver("call_signal")
        avi("call/end.php", "callId" to call); deliver("call_ended")
        // The intent from call_ended is fed to the same ringing service, which clears
        // currentCallId.
        ring.withIntent(app.nextStartedService).startCommand(0, 2)
        assertNull(CallService.currentCallId)
        val mine = server.api("call/start.php", me.token, mapOf("calleeId" to avi.id, "callType" to "voice"))["callId"].asString
        avi("call/answer.php", "callId" to mine, "accept" to false); deliver("call_ended")
        // The refusal notice is posted under the raw hash of the call id, without the sign mask
        // used for chats.
        assertEquals("שיחה נדחתה: אבי דחה/תה את השיחה", note(mine.hashCode()))
        // Both queues are now empty, so the refusal opened no screen and started no service.
        assertNull(app.nextStartedService ?: app.nextStartedActivity)
    }

    @Test // conference_signal stays ignored
    fun conferencePushesOpenTheConferenceAndEndIt() {
        val id = avi("conference/start.php", "participantIds" to listOf(me.id), "callType" to "video")["conferenceId"].asString
        deliver("incoming_conference")
        assertEquals(".call.ConferenceActivity null [video, $id, , אבי, true]", started(app.nextStartedActivity))
        // The conference rings through CallService with action_start_incoming, with a group-call
        // title built from avi's name.
        assertEquals(".call.CallService action_start_incoming [$id, video, שיחה קבוצתית - אבי]", started(app.nextStartedService))
        avi("conference/signal.php", "conferenceId" to id, "toUserId" to me.id, "signalType" to "offer", "signalData" to "sdp"); deliver("conference_signal")
        avi("conference/leave.php", "conferenceId" to id); deliver("conference_ended")
        // Leaving the conference sends action_stop to the service.
        assertEquals("action_stop", app.nextStartedService.action)
        assertNull(app.nextStartedService ?: app.nextStartedActivity)
    }

    @Test
    fun newTokenIsSentWhenSignedIn() {
        server.signIn(me).close()
        fcm.onNewToken("tok-2")
        // Polls the profile until the token passed to onNewToken has been uploaded for the
        // signed-in user.
        compose.waitUntil(10_000) { compose.waitForIdle(); server.api("user/profile.php", me.token)["user"].asJsonObject["fcmToken"].asString == "tok-2" }
    }

    @Test // the reply reaches avi's chat and the notification goes
    fun inlineReplyReachesTheOtherChat() {
        server.signIn(me).close()
        reply()
        // Once the reply is sent, the chat notification is cancelled.
        compose.waitUntil(10_000) { compose.waitForIdle(); nm.getNotification(chatId) == null }
        assertTrue(avi("messages/history.php?conversation_id=$conv").toString().contains("עכשיו"))
    }

    @Test // signed out: the notification says the reply was not sent
    fun inlineReplyWithoutSessionIsToldNotSent() {
        reply()
        // With no session, the chat notification is replaced by one quoting the reply that was not
        // sent.
        compose.waitUntil(10_000) { compose.waitForIdle(); note(chatId) == "התשובה לא נשלחה: עכשיו" }
    }

    @Test
    fun channelsAreCreatedAsTheServiceDefinesThem() {
        val c = nm.notificationChannels.map { it as NotificationChannel }.associateBy { it.id }
        // 5 and 4 are NotificationManager's IMPORTANCE_MAX and IMPORTANCE_HIGH.
        assertEquals(listOf(5, 4, 4), listOf("itut_signal", "itut_chat", "itut_guardian").map { c[it]!!.importance })
        assertTrue(c["itut_signal"]!!.canBypassDnd() && c["itut_guardian"]!!.canBypassDnd())
        assertEquals("android.resource://com.solritro.signal/${R.raw.notification_sound}", c["itut_chat"]!!.sound.toString())
    }
}
