/*
 * Exercises settings, account deletion, profile editing, the admin screen, about, app updates and
 * crash reporting under Robolectric against BackendRule's backend. open signs in with onboarding
 * done, waits for the drawer button and can open a drawer item. tap advances the Compose main
 * clock after each click instead of waiting for idle. The delete-account dialog is reached through
 * the semantics tree of the latest Dialog window, and results are checked through the profile and
 * settings endpoints.
 */
package com.solritro.signal.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.solritro.signal.*
import com.solritro.signal.ui.screens.admin.AdminScreen
import com.solritro.signal.ui.theme.ItutTheme
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * With sub set, a node matches when its text contains t.
     */
    private fun has(t: String, sub: Boolean = false) = compose.onAllNodesWithText(t, sub).fetchSemanticsNodes().isNotEmpty()
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); c() }
    private fun see(t: String, sub: Boolean = false) = until { has(t, sub) }
    /**
     * Advances the test clock by one second after the click rather than waiting for idle, so timed
     * UI steps move on even where the composition does not settle.
     */
    private fun tap(t: String) { see(t); compose.onAllNodesWithText(t).onLast().performClick(); compose.mainClock.advanceTimeBy(1000) }
    private fun open(u: BackendRule.User, item: String? = null) = server.run { onboarded(); signIn(u) }.also {
        until { compose.onAllNodesWithContentDescription("תפריט").fetchSemanticsNodes().isNotEmpty() }
        if (item != null) { compose.onNodeWithContentDescription("תפריט").performClick(); tap(item) }
    }
    // A text field keeps its dialog window re-measuring under Robolectric (never idle): that dialog is driven through its semantics.
    private fun View.owner(): ViewRootForTest? = this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.owner() }
    /**
     * Yields an empty list when there is no dialog yet or any step is null; runCatching absorbs
     * the failure, so the callers can poll.
     */
    private fun dialog() = runCatching { ShadowDialog.getLatestDialog().window!!.decorView.owner()!!.semanticsOwner.getAllSemanticsNodes(true) }.getOrNull().orEmpty()
    /**
     * Matches a node whose Text values, joined, equal t exactly.
     */
    private fun inDialog(t: String) = dialog().firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == t }
    /**
     * Polls up to 200 times, each time advancing 50 ms of test clock and draining the main looper
     * (10 s in all), then fails the test.
     */
    private fun waitFor(c: () -> Boolean) { repeat(200) { if (c()) return; compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idle() }; fail() }
    private fun confirmWith(word: String) {
        waitFor { inDialog("מחק חשבון") != null }
        // Types the word through the SetText action of the first node in the dialog that has one.
        dialog().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(word))
        // The first node with the delete label must be the clickable one, since reading OnClick
        // throws when the node lacks it.
        inDialog("מחק חשבון")!!.config[SemanticsActions.OnClick].action!!()
    }
    /**
     * Returns null when the profile call yields no user, as it does after deletion or suspension.
     */
    private fun user(u: BackendRule.User, k: String) = server.api("user/profile.php", u.token)["user"]?.asJsonObject?.get(k)

    @Test fun settingsShowServerValuesAndStoreChanges() {
        val u = server.register("dana")
        server.api("user/settings.php", u.token, mapOf("textSize" to "large"))
        // The text size was set on the server before sign-in, so the screen must show the stored
        // value.
        open(u, "הגדרות"); see("גדול")
        tap("רטט")
        // Waits until the server reports vibration turned off by the toggle.
        until { !server.api("user/settings.php", u.token)["settings"].asJsonObject["notificationVibrate"].asBoolean }
    }

    @Test fun deleteAccountNeedsTheConfirmationWordThenSignsOut() {
        val u = server.register("dana"); open(u, "הגדרות")
        // A wrong confirmation word shows the failure inside the dialog, and the account still
        // exists.
        tap("מחק חשבון"); confirmWith("כן"); waitFor { inDialog("מחיקת החשבון נכשלה") != null }
        assertNotNull(user(u, "id"))
        // The correct word deletes the account and returns to the Google sign-in screen.
        confirmWith("מחיקה"); see("התחבר עם Google"); assertNull(user(u, "id"))
    }

    @Test fun editedNameAndAvatarShowAtOnceInTheChatListHeader() {
        val u = server.register("dana"); val s = open(u, "עריכת פרופיל"); see("dana")
        compose.onNode(hasSetTextAction()).performTextReplacement("נועה")
        tap("שנה תמונה")
        val png = File(server.context.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Answers the image picker with a file URI to a 64x64 PNG written to the cache directory.
        s.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) } }
        tap("אישור"); tap("שמור"); see("צ'אטים")
        assertTrue(has("נועה")); assertFalse(has("נ")) // the header's avatar is the picture, not the initial
        assertEquals("נועה", user(u, "displayName")!!.asString); assertNotNull(user(u, "avatarUrl"))
    }

    @Test fun adminSeesStatsAndUsersAndSuspendsAndDeletes() {
        val a = server.register("admin"); server.backend.makeAdmin(a.id)
        val bob = server.register("bob"); server.api("auth/update_fcm.php", bob.token, mapOf("fcmToken" to "t", "appVersion" to "1.400.0"))
        // Bob's version, reported through update_fcm, appears in the user list, which counts two
        // users.
        open(a, "ניהול"); see("סטטיסטיקה"); see("משתמשים (2)", true); see("גרסה: 1.400.0")
        // Index 1 picks the second row's button; the first row is the admin's own.
        compose.onAllNodesWithText("השעה")[1].performClick(); tap("אישור")
        // The suspension is seen from bob's side, whose profile call then yields no user.
        until { user(bob, "id") == null }
        compose.onAllNodesWithText("מחק")[1].performClick(); tap("אישור"); see("משתמשים (1)", true)
    }

    @Test fun nonAdminOpeningAdminGetsTheServerRefusal() { // the drawer hides the route from non-admins, so it is composed here
        // Replaces the activity's content with the admin screen directly, so only the server can
        // refuse a non-admin.
        open(server.register("dana")).onActivity { it.setContent { ItutTheme { AdminScreen {} } } }
        see("אין הרשאת מנהל")
    }

    @Test fun aboutShowsNameLogoAndVersion() {
        open(server.register("dana"), "אודות")
        see(server.context.getString(R.string.app_name)); see("גרסה ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    }

    @Test fun newerVersionIsOfferedDownloadedWithProgressAndHandedToTheInstaller() {
        // A 1 MiB package (1048576 bytes, shown as 1.0 MB) is served through a pipe whose buffer
        // holds all of it, so the writes here never block.
        val apk = ByteArray(1 shl 20) { it.toByte() }; val out = PipedOutputStream()
        server.backend.setLatestVersion(405, "1.404.0", "תיקונים", apk.size.toLong(), false, PipedInputStream(out, apk.size))
        open(server.register("dana")); see("גרסה 1.404.0"); see("תיקונים"); see("גודל: 1.0 MB"); see("אחר כך")
        // Only half the bytes are available when the download starts, so it stalls at 50% until
        // the rest is written.
        out.write(apk, 0, apk.size / 2); tap("עדכן עכשיו"); see("50%")
        out.write(apk, apk.size / 2, apk.size / 2); out.close()
        val i = server.nextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("application/vnd.android.package-archive", i.type)
        // The installer intent's URI must open to exactly the bytes served.
        assertArrayEquals(apk, server.context.contentResolver.openInputStream(i.data!!)!!.readBytes())
    }

    @Test fun forcedUpdateHasNoLaterAndADownloadErrorIsShownAndDismissed() {
        // No package stream is given, so the forced download fails and the error is shown.
        server.backend.setLatestVersion(405, "1.404.0", "", 0, true)
        open(server.register("dana")); see("עדכן עכשיו"); assertFalse(has("אחר כך"))
        tap("עדכן עכשיו"); see("שגיאה בהורדת העדכון, נסה שוב")
        tap("סגור"); until { !has("שגיאה בהורדת העדכון, נסה שוב") }
    }

    @Test fun crashIsReportedThenHandedToThePreviousHandler() {
        var handed: Throwable? = null; val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before the application's onCreate, so the app's crash handler finds it as the
        // previous handler and passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        (server.context as ItutApplication).onCreate()
        val boom = IllegalStateException("boom\tin C:\\data\nline 2")
        // An uncaught throw on a new thread goes through the app's handler; join waits until the
        // report and the hand-off are done.
        Thread { throw boom }.apply { start(); join() }
        assertSame(boom, handed)
        // The message, with its tab, backslash and newline, must reach the report unchanged.
        assertEquals(boom.message, server.backend.crashReports().single()["error"].asString)
        Thread.setDefaultUncaughtExceptionHandler(prev)
    }
}
