/*
 * Tests one-to-one calls, conferences and the camera background processor between ami (a, the user
 * of this device) and beni (b, who acts only through backend calls). Before each test the two are
 * made friends and the audio and camera permissions are granted. Pushes the backend recorded for a
 * are handed to ItutFirebaseMessagingService by deliver, as FCM would. Activities and CallService
 * starts that Robolectric only records are launched by hand from nextStartedActivity and
 * nextStartedService. Every scenario started through launch is kept in open and closed after the
 * test. until runs the main looper on each check, for up to 20 s.
 */
package com.solritro.signal.call

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.solritro.signal.BackendRule
import com.solritro.signal.TestLoginActivity
import com.solritro.signal.service.ItutFirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.webrtc.Camera2Enumerator
import org.robolectric.shadows.ShadowToast

private typealias U = BackendRule.User

@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val s = BackendRule()
    @get:Rule val c = createEmptyComposeRule()
    lateinit var a: U
    lateinit var b: U
    /**
     * The shadow of the Application, used to grant permissions and to take the service intents the
     * app started.
     */
    val app get() = shadowOf(s.context as Application)
    /**
     * Scenarios opened through launch and login. close() closes every one after each test,
     * including ones a test already closed.
     */
    val open = mutableListOf<ActivityScenario<*>>()

    @Before fun users() {
        // users() registers the fixed pair and befriends them. Tests that need a third user call
        // friends again.
        a = s.register("ami"); b = s.register("beni"); friends(b)
        app.grantPermissions(RECORD_AUDIO, CAMERA)
    }
    @After fun close() = open.forEach { it.close() }

    /**
     * a asks using u's invite code, then u approves. The approval names a's user id as the
     * friendRequestId.
     */
    fun friends(u: U) {
        s.api("friends/add.php", a.token, mapOf("inviteCode" to s.api("user/invite_code.php", u.token)["inviteCode"].asString))
        s.api("friends/approve.php", u.token, mapOf("friendRequestId" to a.id))
    }
    fun api(u: U, p: String, vararg kv: Pair<String, Any>) = s.api(p, u.token, mapOf(*kv))
    /**
     * Matches visible text that contains t, or a content description equal to t. It waits for a
     * match and takes the first, so several matches do not fail.
     */
    fun node(t: String): SemanticsNodeInteraction {
        val m = hasText(t, true) or hasContentDescription(t)
        until { c.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return c.onAllNodes(m).onFirst()
    }
    fun tap(t: String) = node(t).performClick()
    /**
     * Idles the main looper before each check, so work the app posted there runs while the test
     * waits.
     */
    fun until(f: () -> Boolean) = c.waitUntil(20_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); f() }
    /**
     * Reports whether the backend recorded any push to u whose data type equals type.
     */
    fun has(u: U, type: String) = s.backend.pushesFor(u.id).any { it.data["type"] == type }
    /**
     * Builds a fresh messaging service and feeds it the data of the newest push to a of that type.
     * last throws if no such push was recorded.
     */
    fun deliver(type: String) = Robolectric.buildService(ItutFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("x").setData(s.backend.pushesFor(a.id).last { it.data["type"] == type }.data).build())
    /**
     * Waits until the activity is finishing, then closes its scenario. By default this is the most
     * recently opened one.
     */
    fun ends(sc: ActivityScenario<*> = open.last()) { until { var f = true; sc.onActivity { f = it.isFinishing }; f }; sc.close() }
    fun launch(i: Intent) = ActivityScenario.launch<android.app.Activity>(i).also { open += it }
    fun login(i: Intent = Intent(s.context, TestLoginActivity::class.java).putExtra("token", a.token).putExtra("userId", a.id)) =
        launch(i).also { if (i.hasExtra("token")) s.nextStartedActivity() }
    /**
     * beni opens a conversation with "hi" before ami signs in. Tapping beni's row and waiting for
     * the online label leaves the chat screen open, and the returned value is the MainActivity
     * scenario.
     */
    fun chat() = api(b, "messages/start_conversation.php", "targetUserId" to a.id, "message" to "hi").let {
        s.onboarded(); s.signIn(a).also { tap("beni"); node("מחובר/ת") }
    }
    /**
     * Starts a call as u through the backend and returns the new call id. The call type defaults
     * to voice.
     */
    fun start(u: U, to: U, type: String = "voice") = api(u, "call/start.php", "calleeId" to to.id, "callType" to type)["callId"].asString
    fun signal(id: String, type: String, data: String) = api(b, "call/signal.php", "callId" to id, "signalType" to type, "signalData" to data)
    /**
     * Returns u's view of a call or conference as raw JSON text, which tests search for
     * substrings. For a conference, what is "conference", so both the path and the id field
     * change.
     */
    fun status(u: U, id: String, what: String = "call") = api(u, "$what/status.php", "${what}Id" to id).toString()
    /**
     * Creates CallService from the intent the app last started and runs it with start id 1.
     */
    fun service(): ServiceController<CallService> = Robolectric.buildService(CallService::class.java, app.nextStartedService).create().startCommand(0, 1)
    /**
     * Hands the service the app's next service intent, which the tests expect to be its stop
     * request, as start id 2.
     */
    fun stop(svc: ServiceController<CallService>) = svc.withIntent(app.nextStartedService).startCommand(0, 2)

    @Test fun chatTopBarStartsVoiceVideoAndUrgentCalls() {
        val m = chat()
        tap("שיחה קולית"); val voice = s.nextStartedActivity()
        tap("שיחת וידאו"); assertEquals("video", s.nextStartedActivity().getStringExtra("call_type"))
        tap("אפשרויות"); tap("שיחה דחופה"); assertEquals(true, s.nextStartedActivity().getBooleanExtra("urgent", false))
        // The three taps produce three incoming_call pushes to beni in tap order. The push data
        // carries urgent as the strings false and true.
        assertEquals("[voice false, video false, voice true]", s.backend.pushesFor(b.id).filter { it.data["type"] == "incoming_call" }
            .map { "${it.data["call_type"]} ${it.data["urgent"]}" }.toString())
        // The chat scenario is closed before the voice call screen is launched by hand. got keeps
        // every status response, so offer and ice may turn up in different polls.
        m.close(); launch(voice); node("מחייג...")
        var got = ""
        until { got += status(b, voice.getStringExtra("call_id")!!); "offer" in got && "ice" in got }
    }

    @Test fun refusedStartShowsTheServerMessage() {
        // Blocking comes before the tap, so the backend refuses the call start. The toast must
        // show the refusal message it returned.
        chat(); api(b, "friends/block.php", "friendId" to a.id)
        tap("שיחה קולית"); until { ShadowToast.getTextOfLatestToast() == "לא ניתן להתקשר למשתמש זה" }
    }

    @Test fun incomingCallRingsAndIsRejectedWithAMessageOrEndedByTheCaller() {
        login()
        // Each ring is a call started by beni whose incoming push is delivered to the app. It is
        // paired with the ringing screen and the CallService the app started for it.
        fun ring() = start(b, a).also { deliver("incoming_call"); launch(s.nextStartedActivity()) } to service()
        var (id, svc) = ring()
        assertEquals(id, CallService.currentCallId)
        assertEquals("שיחה נכנסת", shadowOf(svc.get()).lastForegroundNotification.extras.getString("android.title"))
        tap("דחה עם הודעה"); tap("אני בדרך")
        until { s.backend.pushesFor(b.id).any { it.data["content"] == "אני בדרך" } && "rejected" in status(b, id) }
        stop(svc); assertEquals(null, CallService.currentCallId); ends()
        // The second ring reuses id and svc. This time beni hangs up, and the call_ended push must
        // also clear the current call.
        ring().let { id = it.first; svc = it.second }
        api(b, "call/end.php", "callId" to id); deliver("call_ended")
        stop(svc); assertEquals(null, CallService.currentCallId)
        ends()
    }

    @Test fun answeredVideoCallTradesSdpAndIceThroughTheBackendThenMutesAndEnds() {
        login(); val id = start(b, a, "video")
        // beni's offer (with an audio and a video section) and an ICE candidate are on the backend
        // before the app answers. The app must pick them up once the call is answered.
        signal(id, "offer", "m=audio\na=msid:s b0\nm=video\na=msid:s b1")
        signal(id, "ice", """{"sdpMid":"0","sdpMLineIndex":0,"candidate":"c"}""")
        deliver("incoming_call"); launch(s.nextStartedActivity())
        tap("ענה"); var got = ""
        until { got += status(b, id); "answer" in got && "ice" in got && "active" in got }
        until { s.backend.appLog().any { it["callId"].asString == id && it["msg"].asString == "Answer sent" } }
        // "0:0" matches the call timer once it shows. Advancing the clock 3.5 s hides the
        // controls, and the tap on the root brings them back.
        node("0:0"); c.mainClock.advanceTimeBy(3500)
        c.onNodeWithContentDescription("סיום שיחה").assertDoesNotExist()
        c.onRoot().performTouchInput { click(center) }
        tap("השתק"); node("בטל השתקה"); tap("כבה מצלמה"); node("הפעל מצלמה")
        val audio = s.context.getSystemService(AudioManager::class.java)
        // After one tap on the speaker button during this video call, speakerphone is off.
        tap("רמקול"); assertEquals(false, audio.isSpeakerphoneOn)
        tap("סיום שיחה"); until { "ended" in status(b, id) && has(b, "call_ended") }
        // Ending the call must return the audio mode to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Test fun backgroundImageModeRepaintsOnlyTheBackgroundOfTheCameraPicture() {
        val p = BackgroundBlurProcessor(s.context); var out = ""
        // Reads two luma bytes from each frame: index 0 (a corner) and 24 × 64 + 35 = 1571, which
        // is row 24, column 35 when a row holds 64 bytes. "and 255" turns each signed byte into 0
        // to 255.
        p.setSink { f -> f.buffer.toI420().dataY.run { out = "${get(0).toInt() and 255} ${get(24 * 64 + 35).toInt() and 255}" } }
        val cam = Camera2Enumerator(s.context).createCapturer("0", null).apply { initialize(null, s.context, p); startCapture(64, 48, 30) }
        // Before a background image is set, the corner reads 60 and the middle reads 200.
        until { out == "60 200" }
        // A 1 by 1 white bitmap (-1 is ARGB 0xFFFFFFFF) becomes the background. With IMAGE mode
        // the corner should turn bright (235) while the middle stays 200.
        p.setBackgroundImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }); p.mode = BackgroundBlurProcessor.Mode.IMAGE
        until { out == "235 200" }; cam.dispose()
    }

    @Test fun rejectedCallClosesTheScreenAndTellsTheCaller() {
        login(); val id = start(a, b)
        // ami calls beni, and the outgoing call screen is opened directly. The dialing text
        // confirms it is showing.
        val call = launch(Intent(s.context, CallActivity::class.java).putExtra("call_id", id)); node("מחייג...")
        api(b, "call/answer.php", "callId" to id, "accept" to false)
        ends(call)
        deliver("call_ended")
        // The call_ended push after beni declined must leave exactly one notification, whose text
        // names him.
        val n = shadowOf(s.context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("beni דחה/תה את השיחה", n.extras.getString("android.text"))
    }

    @Test fun conferencePickedInTheChatStartsThenTradesSignalsInvitesAndLeaves() {
        // A third user, chen, is made ami's friend so he can be picked in the conference dialog.
        // The start button's label counts the one picked participant.
        val ch = s.register("chen"); friends(ch)
        val m = chat(); tap("אפשרויות"); tap("שיחת ועידה"); tap("chen"); tap("התחל ועידה קולית עם 1 משתתפים")
        val i = s.nextStartedActivity(); m.close(); launch(i)
        val id = i.getStringExtra("conference_id")!!
        // chen joins and sends ami an offer. The header then counts 2 participants, and the app's
        // answer shows up in chen's conference status.
        api(ch, "conference/join.php", "conferenceId" to id)
        api(ch, "conference/signal.php", "conferenceId" to id, "toUserId" to a.id, "signalType" to "offer", "signalData" to "m=audio")
        node("שיחה קבוצתית · 2 משתתפים"); var got = ""
        until { got += status(ch, id, "conference"); "answer" in got }
        // Inviting beni must push incoming_conference to him. Leaving must tell chen with
        // participant_left.
        tap("הזמן משתתף"); tap("beni"); until { has(b, "incoming_conference") }
        tap("עזוב שיחה"); until { has(ch, "participant_left") }
    }

    @Test fun incomingConferenceRingsThenIsJoinedOrRejected() {
        login()
        // beni starts a voice conference with ami as the only invitee. Its push is delivered and
        // the ringing screen launched, and the conference id is returned.
        fun ring() = api(b, "conference/start.php", "participantIds" to listOf(a.id), "callType" to "voice")["conferenceId"].asString
            .also { deliver("incoming_conference"); launch(s.nextStartedActivity()) }
        var id = ring(); val svc = service()
        assertEquals("שיחה קבוצתית - beni", shadowOf(svc.get()).lastForegroundNotification.extras.getString("android.text"))
        tap("הצטרף"); stop(svc); assertEquals(null, CallService.currentCallId)
        var got = ""
        until { got += status(b, id, "conference"); "offer" in got }
        api(b, "conference/signal.php", "conferenceId" to id, "toUserId" to a.id, "signalType" to "answer", "signalData" to "m=audio")
        node("שיחה קבוצתית · 2 משתתפים"); tap("עזוב שיחה"); until { has(b, "conference_ended") }
        // A second ring is declined from the ringing screen, and the backend must mark the
        // conference rejected.
        id = ring(); tap("דחה"); until { "rejected" in status(b, id, "conference") }
    }

    @Test fun testLoginActivityOpensTheCallAndConferenceScreens() {
        login(); val id = start(b, a)
        val t = Intent(s.context, TestLoginActivity::class.java)
        // With the call action and auto_accept, the started call screen answers by itself, so the
        // call turns active.
        login(Intent(t).putExtra("action", "call").putExtra("call_id", id).putExtra("is_incoming", true).putExtra("auto_accept", true))
        launch(s.nextStartedActivity()); until { "active" in status(b, id) }
        // For the conference action, only the started intent's target class and conference id are
        // checked. That screen is not launched.
        login(Intent(t).putExtra("action", "conference").putExtra("conference_id", "c9"))
        s.nextStartedActivity().run {
            assertEquals(ConferenceActivity::class.java.name, component!!.className); assertEquals("c9", getStringExtra("conference_id"))
        }
    }
}
