/*
 * Exercises emergency features: SOS, a quick signal to one friend, the OK message to all friends,
 * guardian mode, and the incoming-signal alert with its service. open() makes rina a friend,
 * grants location unless told not to, sets a GPS fix, signs in and selects a tab. Outcomes are
 * read from BackendRule's backend: the pushes recorded for a user, and SOS and guardian state read
 * by reflection from the backend's field s, taking the last entry of the named map. until() idles
 * the main looper on each poll, so posted work and location updates run before the condition is
 * checked.
 */
package com.solritro.signal.emergency

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.solritro.signal.BackendRule
import com.solritro.signal.service.ItutFirebaseMessagingService
import com.solritro.signal.service.SignalAlertService
import com.solritro.signal.ui.screens.signal.SignalAlertActivity
import java.time.Duration
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class EmergencyTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    val app get() = server.context as Application
    val me by lazy { server.register("dana") }
    /**
     * Lazy, so the friendship is made the first time a test touches rina, which open() always
     * does.
     */
    val rina by lazy { friend("rina") }

    fun friend(name: String) = server.register(name).also {
        // me sends a friend request with the new user's invite code, and the new user approves it
        // with me.id passed as friendRequestId.
        server.api("friends/add.php", me.token, mapOf("inviteCode" to server.api("user/invite_code.php", it.token)["inviteCode"].asString))
        server.api("friends/approve.php", it.token, mapOf("friendRequestId" to me.id))
    }
    /**
     * Longitude stays at 34.8; tests move only the latitude.
     */
    fun at(lat: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation("gps", Location("gps").apply { latitude = lat; longitude = 34.8 })
    fun open(tab: String, location: Boolean = true) {
        rina
        if (location) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        at(32.1)
        server.onboarded(); server.signIn(me)
        wait(tab); compose.onNodeWithText(tab).performClick()
    }
    fun wait(t: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * i picks among nodes sharing the same text, such as the second node showing a friend's name.
     */
    fun click(t: String, i: Int = 0) { wait(t); compose.onAllNodesWithText(t)[i].performScrollTo().performClick() }
    fun until(c: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    /**
     * Waits until some push to the user has value among its data values.
     */
    fun pushed(value: String, to: String = rina.id) = until { server.backend.pushesFor(to).any { value in it.data.values } }
    /**
     * Reads a declared field by reflection, whatever its visibility; throws NoSuchFieldException
     * when the class has no such field.
     */
    fun Any.f(n: String): Any? = javaClass.getDeclaredField(n).run { isAccessible = true; get(this@f) }
    /**
     * Takes the last value of the named map, which is the newest entry only if the map keeps
     * insertion order; an empty map makes last() throw.
     */
    fun state(map: String) = (server.backend.f("s")!!.f(map) as Map<*, *>).values.last()!!

    @Test fun sosStartsWithMyLocationUpdatesItAndStops() {
        open("חירום")
        click("rina"); click("SOS")
        // Activation reaches rina as a push carrying "true".
        pushed("true"); wait("SOS נשלח!")
        compose.onNodeWithContentDescription("סגור").performClick()
        compose.onNodeWithText("SOS נשלח!").assertDoesNotExist()
        // 32.1 is the fix open() set.
        assertEquals(32.1, state("sos").f("lat"))
        at(31.7)
        // After the fix moves to 31.7, advancing 15 seconds lets the periodic location update run
        // and reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        until { state("sos").f("lat") == 31.7 }
        click("בטל מצב חירום")
        // Cancelling sends an OK push and marks the SOS inactive.
        pushed("im_ok")
        assertEquals(false, state("sos").f("active"))
    }

    @Test fun sosWithoutLocationPermissionIsReported() {
        open("חירום", location = false)
        click("rina"); click("SOS")
        wait("נדרשת הרשאת מיקום כדי לשלוח SOS")
        // Besides the message, no SOS push may have gone out.
        assertTrue(server.backend.pushesFor(rina.id).none { "true" in it.data.values })
    }

    @Test fun quickActionSendsASignalToOneFriend() {
        open("חירום")
        click("rina", 1); click("רטט")
        pushed("VIBRATE")
    }

    @Test fun imOkGoesToEveryFriend() {
        val noa = friend("noa")
        open("חירום")
        click("אני בסדר")
        // Both friends must receive the OK push.
        pushed("im_ok"); pushed("im_ok", noa.id)
    }

    fun startGuardian() {
        open("שומר")
        // 60 minutes, so expiresAt must be more than 59 minutes ahead, which the next test checks.
        click("rina"); click("60 דק׳")
        compose.onNodeWithText("הזן קוד PIN").performTextInput("1234")
        click("הפעל טיימר")
        wait("שלח התראה עכשיו")
    }

    @Test fun guardianStartsAlertsWithLocationAndEndsWithThePin() {
        startGuardian()
        assertTrue(state("guardians").f("expiresAt") as Long - System.currentTimeMillis() > 59 * 60_000)
        click("שלח התראה עכשיו")
        pushed("guardian_alert")
        // The guardian alert stores the current fix, 32.1.
        assertEquals(32.1, state("guardians").f("lat"))
        compose.onNodeWithText("הזן קוד PIN").performTextInput("1234")
        click("סיים מצב שומר")
        wait("מצב שומר הסתיים")
    }

    @Test fun wrongGuardianPinIsRefused() {
        startGuardian()
        compose.onNodeWithText("הזן קוד PIN").performTextInput("9999")
        click("סיים מצב שומר")
        wait("קוד PIN שגוי")
        // A wrong PIN leaves guardian mode active on the server.
        assertEquals(true, state("guardians").f("active"))
    }

    @Test fun signalPushShowsTheAlertAndTheServiceSignalsUntilStopped() {
        // rina sends every signal type to me; the backend records the push for me.
        server.api("signal/send.php", rina.token, mapOf("targetUserId" to me.id, "signalType" to "ALL"))
        val cm = app.getSystemService(CameraManager::class.java)
        // A camera with a flash, so the torch state can be checked.
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()
            .also { shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
        // Every player gets a 1000 ms length so it can prepare; the create listener keeps the last
        // player made.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var ring: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, p -> ring = p }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        Robolectric.buildService(ItutFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("x").setData(server.backend.pushesFor(me.id).last().data).build())
        ActivityScenario.launch<SignalAlertActivity>(server.nextStartedActivity())
        wait("rina שלח לך איתות"); wait("כל האיתותים פעילים")
        // The alert service is built from the intent the activity started and runs its first start
        // command.
        val service = Robolectric.buildService(SignalAlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // All three signals must be on: sound playing, vibration and torch.
        assertTrue(ring!!.isReallyPlaying && vibrator.isVibrating && shadowOf(cm).getTorchMode("0"))
        compose.onNodeWithText("מצאו אותי!").performClick()
        // The found button must stop the service through stopService.
        assertEquals(SignalAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // Destroying the service must turn off sound, vibration and torch.
        assertFalse(ring!!.isReallyPlaying || vibrator.isVibrating || shadowOf(cm).getTorchMode("0"))
        ring = null
        // A VIBRATE-only start must vibrate without creating a player or lighting the torch.
        val again = Robolectric.buildService(SignalAlertService::class.java, Intent().putExtra("signal_type", "VIBRATE")).create().startCommand(0, 1)
        assertTrue(ring == null && vibrator.isVibrating && !shadowOf(cm).getTorchMode("0"))
        again.withIntent(Intent(SignalAlertService.ACTION_STOP)).startCommand(0, 2)
        // ACTION_STOP must end vibration and make the service stop itself.
        assertTrue(!vibrator.isVibrating && shadowOf(again.get()).isStoppedBySelf)
    }
}
