/*
 * Exercises sending and opening media in a chat against BackendRule's backend, with Robolectric
 * shadows standing in for the file picker, microphone, media player, location and playback
 * service. open() seeds the conversation and any messages bob sends, signs the main user in and
 * opens the chat; option() then chooses an entry from the send-options menu and pick() answers the
 * resulting activity-for-result with a registered content URI. Results are checked from bob's side
 * through msg(), which polls the history endpoint, and uploaded bytes are fetched back with get()
 * and compared with what was picked. The voice test needs the Mic shadow, installed through its
 * @Config.
 */
package com.solritro.signal.chat

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.media.MediaRecorder
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.solritro.signal.*
import com.solritro.signal.service.VoicePlaybackService
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

/** The microphone: writes what it "heard" into the recorder's file, at half level. */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    /**
     * The shadow's own start runs first, then a fixed marker is written to the output path so the
     * uploaded voice file's body can be compared with it.
     */
    @Implementation override fun start() { super.start(); File(outputPath).writeText("mic") }
    /**
     * 16384 out of 32768 normalises to 0.50, the level the voice test expects as the first
     * amplitude sample.
     */
    @Implementation fun getMaxAmplitude() = 16384
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ChatMediaTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    val me by lazy { server.register("dana") }
    val bob by lazy { server.register("bob") }
    /**
     * Assigned by open(); reading conv or app before open() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var conv: String
    lateinit var app: ActivityScenario<MainActivity>
    /**
     * A getter, so baseUrl is read on each use; a media URL is this prefix followed by a file id.
     */
    val media get() = server.backend.baseUrl() + "messages/media.php?file_id="

    /** Dana (the app) opens her chat with Bob from the chat list; [bobSends] first. */
    fun open(vararg bobSends: Map<String, Any>) {
        // bob accepts messages from everyone, so the conversation can start without a friendship.
        server.api("user/settings.php", bob.token, mapOf("messagePermission" to "everyone"))
        // Started by me without a first message; the id is kept for every later history query.
        conv = server.api("messages/start_conversation.php", me.token, mapOf("targetUserId" to bob.id))["conversationId"].asString
        // Each map is sent by bob with conversationId added, in order, so seeded messages count
        // toward msg(n) before anything the test sends.
        bobSends.forEach { server.api("messages/send.php", bob.token, it + ("conversationId" to conv)) }
        server.onboarded(); app = server.signIn(me)
        tap("bob"); find("אפשרויות שליחה")
    }

    /**
     * sub turns on substring matching for text only; content descriptions are matched whole.
     */
    fun node(t: String, sub: Boolean = false) = hasText(t, sub) or hasContentDescription(t)
    fun find(t: String, sub: Boolean = false) = compose.waitUntil(10_000) { compose.onAllNodes(node(t, sub)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waiting for idle after the click lets its effects compose before the next step looks for
     * nodes.
     */
    fun tap(t: String, sub: Boolean = false) { find(t, sub); compose.onAllNodes(node(t, sub))[0].performClick(); compose.waitForIdle() }
    /**
     * Matches the editable node whose text includes label and appends v to it.
     */
    fun type(label: String, v: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(v)
    /**
     * The chosen entry is scrolled into view before clicking, so entries below the visible part of
     * the menu still work.
     */
    fun option(t: String) { tap("אפשרויות שליחה"); find(t); compose.onNode(hasText(t)).performScrollTo().performClick() }
    /**
     * Advances the main looper clock, which is how recording time passes in the voice test.
     */
    fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * The shadow resolver calls the supplier on every open, so each read of the URI gets a fresh
     * stream over bytes.
     */
    fun uri(name: String, bytes: ByteArray = name.toByteArray()) = Uri.parse("content://picker/$name").also { shadowOf(server.context.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() } }

    /** The picker's answer: a content:// URI whose bytes are [bytes], by default its name. */
    fun pick(name: String, bytes: ByteArray = name.toByteArray()) = app.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri(name, bytes))) } }

    /** The last message in the chat as Bob's device reads it, once there are [n]. */
    fun msg(n: Int): Map<String, String> {
        var m = com.google.gson.JsonArray()
        // Each poll idles compose first, then reloads bob's history until it holds at least n
        // messages.
        compose.waitUntil(10_000) { compose.waitForIdle(); m = server.api("messages/history.php?conversation_id=$conv", bob.token)["messages"].asJsonArray; m.size() >= n }
        // Flattens the nth message, counted from 1: primitives become their string value, objects
        // and arrays become JSON text, which is why specialData is compared with a JSON string.
        return m[n - 1].asJsonObject.entrySet().associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }
    }
    /**
     * The non-null assertion fails the test when the response has no body.
     */
    fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageWithCaptionViewOnceAndEdited() {
        open()
        option("תמונה"); pick("a.png")
        type("הוסף כיתוב", "ים"); tap("שלח תמונה")
        // Captioned image content is the caption, a pipe, then the URL; dropping the prefix leaves
        // the upload URL.
        val url = msg(1)["content"]!!.removePrefix("ים|")
        assertEquals("IMAGE", msg(1)["type"])
        assertTrue(url.startsWith(media))
        // By default picked bytes are the file name, so the stored body must read back as the
        // name.
        assertEquals("a.png", get(url))
        option("תמונה לצפייה חד-פעמית"); pick("b.png")
        find("התמונה תיפתח פעם אחת בלבד"); tap("שלח תמונה")
        // A view-once image carries a VIEW_ONCE marker ahead of its URL.
        assertTrue(msg(2)["content"]!!.startsWith("VIEW_ONCE|$media"))
        // The editor needs a picture it can decode, so a real 40 by 20 PNG is encoded here instead
        // of name bytes; NATIVE graphics mode lets Bitmap actually encode it.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        option("תמונה"); pick("c.png", png)
        tap("עריכת תמונה"); type("טקסט על התמונה", "שלום"); tap("סיבוב"); tap("שלח תמונה ערוכה")
        // The edited picture, turned a quarter: its sides swap.
        val edited = ImageIO.read(OkHttpClient().newCall(Request.Builder().url(msg(3)["content"]!!).build()).execute().body!!.byteStream())
        assertEquals(20 to 40, edited.width to edited.height)
    }

    @Test
    fun videoWithCaptionAndFile() {
        open()
        option("סרטון"); pick("v.mp4")
        type("כיתוב", "טיול"); tap("שלח")
        assertEquals("VIDEO", msg(1)["type"])
        // Video content follows the same caption, pipe, URL layout as images.
        assertEquals("v.mp4", get(msg(1)["content"]!!.removePrefix("טיול|")))
        option("קובץ"); pick("doc.pdf")
        assertEquals("FILE", msg(2)["type"])
        // A file message stores its name, a pipe, then the URL, and the name must also show in the
        // chat.
        assertEquals("doc.pdf", get(msg(2)["content"]!!.removePrefix("doc.pdf|")))
        find("doc.pdf")
    }

    @Test
    fun opensMediaAndViewOnceOnlyOnce() {
        // Four messages from bob with file ids 1 to 4; the last is view-once and is the message
        // msg(4) reads later.
        open(mapOf("type" to "IMAGE", "content" to media + "1"), mapOf("type" to "VIDEO", "content" to media + "2"),
            mapOf("type" to "FILE", "content" to "f.pdf|${media}3"), mapOf("type" to "IMAGE", "content" to "VIEW_ONCE|${media}4"))
        tap("תמונה"); tap("סגור")
        // Video playback is detected by ExoPlayer's playback thread being alive; closing the
        // viewer must end that thread.
        val exo = { Thread.getAllStackTraces().keys.any { it.name == "ExoPlayer:Playback" } }
        tap("סרטון"); assertTrue(exo()); tap("סגור"); compose.waitUntil { !exo() }
        // Opening a file hands its URL to another activity instead of showing it in the app.
        tap("f.pdf"); assertEquals("${media}3", server.nextStartedActivity().dataString)
        tap("📷 הקש/י לצפייה חד-פעמית"); find("צפייה חד-פעמית")
        // Opening the view-once image rewrites the message on the server to an opened marker.
        assertEquals("VIEW_ONCE_OPENED", msg(4)["content"])
        tap("סגור"); tap("📷 נפתחה")
        // Once opened, the row reads as opened and tapping it no longer brings up the viewer.
        assertTrue(compose.onAllNodes(hasText("צפייה חד-פעמית")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(shadows = [Mic::class])
    fun voiceRecordPauseResumeCancelSendAndPlay() {
        open()
        // Granting RECORD_AUDIO beforehand skips the prompt; sys is also the source of the service
        // intents the app starts.
        val sys = shadowOf(server.context as android.app.Application).apply { grantPermissions(RECORD_AUDIO) }
        tap("הקלטה"); find("השהה הקלטה"); tap("בטל הקלטה"); find("הקלטה")
        // Cancelling must delete the temporary voice_ file from the cache directory.
        assertTrue(server.context.cacheDir.list()!!.none { it.startsWith("voice_") })
        // Records 2 seconds, pauses 5, records 1 more, so paused time must be left out of the
        // length.
        tap("הקלטה"); idle(2); tap("השהה הקלטה"); idle(5); tap("המשך הקלטה"); idle(1); tap("שלח הקלטה")
        // Voice content is four pipe-separated fields: an ignored first field, the URL, the length
        // in milliseconds and the amplitude samples.
        val (_, url, ms, amps) = msg(1)["content"]!!.split("|")
        assertEquals("mic", get(url))
        // 2 s plus 1 s gives 3000 ms, with 300 ms of slack.
        assertEquals(3000.0, ms.toDouble(), 300.0)
        assertTrue(amps.startsWith("0.50,"))
        // Gives the shadow player a length of 3000 ms for this URL so playback and seeking have
        // something to work on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        tap("נגן")
        // Play asks for VoicePlaybackService; the test builds it from the started intent and runs
        // its first start command by hand.
        val player = Robolectric.buildService(VoicePlaybackService::class.java, sys.nextStartedService).create().startCommand(0, 1)
        find("השהה")
        val b = compose.onNode(hasContentDescription("השהה")).fetchSemanticsNode().boundsInRoot
        // Clicks at a fixed offset from the pause button's bounds; the next line requires the
        // resulting progress to be within 0.15 of one half.
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(b.right + 95.dp.toPx(), b.center.y - 8.dp.toPx())) }
        assertEquals(0.5f, VoicePlaybackService.getCurrentProgress(), 0.15f)
        assertEquals("הודעה קולית", "${shadowOf(player.get()).lastForegroundNotification.extras.getCharSequence("android.title")}")
        // Each tap starts the service again, so its new intent is delivered with the next start
        // id, 2 and then 3.
        tap("השהה"); player.withIntent(sys.nextStartedService).startCommand(0, 2)
        assertFalse(VoicePlaybackService.isCurrentlyPlaying())
        tap("נגן"); player.withIntent(sys.nextStartedService).startCommand(0, 3)
        // Resuming must leave the service in the foreground.
        assertFalse(shadowOf(player.get()).isForegroundStopped)
        // A file that can't be read: the service is in the foreground at once, then stops itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource("$url&v=2"), java.io.IOException("missing"))
        // The extra query part makes a separate data source, so only this URL fails to load.
        VoicePlaybackService.play(server.context, "$url&v=2", 3000)
        val failed = shadowOf(Robolectric.buildService(VoicePlaybackService::class.java, sys.nextStartedService).create().startCommand(0, 1).get())
        assertEquals(VoicePlaybackService.NOTIFICATION_ID, failed.lastForegroundNotificationId); assertTrue(failed.isStoppedBySelf)
    }

    @Test
    fun locationLinksAskForThePermission() {
        open()
        val gps = LocationManager.GPS_PROVIDER
        // A last known GPS fix; both location options format it as latitude,longitude in the link.
        shadowOf(server.context.getSystemService(LocationManager::class.java)).setLastKnownLocation(gps, Location(gps).apply { latitude = 32.08; longitude = 34.78 })
        option("מיקום (Google Maps)")
        // Answers the request the activity made by granting it in the shadow and delivering a
        // result of 0, PERMISSION_GRANTED.
        app.onActivity { shadowOf(it).lastRequestedPermission.run {
            shadowOf(it.application).grantPermissions(ACCESS_FINE_LOCATION)
            it.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(0))
        } }
        assertEquals("📍 מיקום נוכחי (Google Maps)\nhttps://maps.google.com/?q=32.08,34.78", msg(1)["content"])
        // Permission is already held, so the second option sends with no new request.
        option("מיקום (Waze)")
        assertEquals("📍 מיקום נוכחי (Waze)\nhttps://waze.com/ul?ll=32.08,34.78&navigate=yes", msg(2)["content"])
    }

    @Test
    fun specialMediaMessages() {
        // A time-locked image whose unlock time is an hour ahead, 3_600_000 ms.
        open(mapOf("type" to "IMAGE", "content" to media + "1", "specialType" to "time_lock", "unlockAt" to System.currentTimeMillis() + 3_600_000))
        option("מדיה נחשפת בהדרגה"); tap("המשך"); pick("s.png")
        val m = msg(2)
        // Slow reveal defaults to five minutes, stored as JSON in specialData.
        assertEquals("slow_reveal", m["specialType"]); assertEquals("{\"durationMinutes\":5}", m["specialData"])
        assertEquals("s.png", get(m["content"]!!))
        // Substring match, because the locked row's text goes on after this prefix; tapping it
        // must not open a viewer, which the missing close button shows.
        tap("🔒 נעולה עד", true)
        assertTrue(compose.onAllNodes(hasContentDescription("סגור")).fetchSemanticsNodes().isEmpty())
        // The slow-reveal row does open a viewer.
        find("הקש/י לצפייה"); tap("🕰 הודעה נחשפת בהדרגה"); find("סגור")
    }

    @Test
    fun sharedImageArrivesAsThePendingImage() {
        // Set before open() so the chat takes it as an already chosen image, leaving only the send
        // button to tap.
        ShareData.pendingImageUri = uri("shared.png")
        open()
        tap("שלח תמונה")
        assertEquals("shared.png", get(msg(1)["content"]!!))
    }

    @Test
    fun failedUploadShowsTheError() {
        // Stopping the backend after the chat is open makes every upload fail.
        open(); server.backend.stop()
        val err = "שגיאה בהעלאת קובץ"
        for (send in listOf("שלח תמונה", "שלח תמונה ערוכה")) {
            option("תמונה"); pick("a.png")
            // The second pass goes through the editor before sending.
            if (send != "שלח תמונה") tap("עריכת תמונה")
            tap(send); find(err)
            // The error only shows for a while: after 5 seconds of compose clock it must be gone,
            // so the next pass starts with no error on screen.
            compose.mainClock.advanceTimeBy(5_000); compose.waitUntil { compose.onAllNodes(hasText(err)).fetchSemanticsNodes().isEmpty() }
        }
    }
}
