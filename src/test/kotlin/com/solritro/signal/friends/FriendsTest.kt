/*
 * Drives the friends screen of MainActivity end to end under Robolectric against the in-memory
 * backend from BackendRule, checking both what Compose shows and what the friends endpoints return
 * afterwards. Small helpers wrap the server calls (invite code, request, list) and the UI steps
 * (wait for a text, tap its last match, type into the last editable field). open signs a user in,
 * switches to the friends tab and waits for the add-friend button. Each test builds server state
 * with server.api or befriend, runs the UI flow, then checks the server side as well.
 */
package com.solritro.signal.friends

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.*
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.solritro.signal.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class FriendsTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Registered only on first access, after the rules are set up; JUnit makes a new instance per
     * test, so each test gets fresh users.
     */
    val me by lazy { server.register("dana") }
    val rina by lazy { server.register("rina") }

    fun code(u: BackendRule.User) = server.api("user/invite_code.php", u.token)["inviteCode"].asString
    /**
     * Uses the recipient's own invite code, so the request is outgoing for from and incoming for
     * to, as the isIncoming checks on rina's list expect.
     */
    fun ask(from: BackendRule.User, to: BackendRule.User) = server.api("friends/add.php", from.token, mapOf("inviteCode" to code(to)))
    fun list(u: BackendRule.User) = server.api("friends/list.php", u.token)["friends"].asJsonArray.map { it.asJsonObject }
    fun has(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 s and lets Compose go idle before each check, so texts that arrive after
     * a network round trip are still found.
     */
    fun see(t: String) = compose.waitUntil(10_000) { compose.waitForIdle(); has(t) }
    /**
     * When several nodes carry the same text, the last one is clicked.
     */
    fun tap(t: String) { see(t); compose.onAllNodesWithText(t).onLast().performClick(); compose.waitForIdle() }
    fun type(t: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(t)
    /**
     * Answers the activity's most recent startActivityForResult with RESULT_OK and data; the QR
     * scan and the contacts permission request both go through this path.
     */
    fun result(s: ActivityScenario<MainActivity>, data: Intent) =
        s.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) } }
    /**
     * The default argument marks onboarding done and signs in me, so open() with no argument
     * starts a fresh signed-in activity; passing a scenario reuses that activity.
     */
    fun open(s: ActivityScenario<MainActivity> = server.run { onboarded(); signIn(me) }) = s.also {
        see("חברים"); compose.onAllNodesWithText("חברים")[0].performClick(); see("הוסף חבר")
    }

    /**
     * Fills one entry per list: noa's incoming request, the outgoing request to tal, rina as a
     * friend and eli blocked. The first open().close() loads the lists so they are cached before
     * the server changes.
     */
    @Test fun listsShowAtOnceFromCacheWithRetryOnError() {
        val (noa, tal, eli) = listOf("noa", "tal", "eli").map { server.register(it) }
        server.befriend(me, rina); server.befriend(me, eli); ask(noa, me); ask(me, tal)
        server.api("friends/block.php", me.token, mapOf("friendId" to eli.id, "blocked" to true))
        open().close()
        val boss = server.register("boss").also { server.backend.makeAdmin(it.id) }
        fun manage(a: String) = server.api("admin/manage_user.php", boss.token, mapOf("targetUserId" to me.id, "action" to a))
        // While me is suspended, tal accepts, so a fresh load would show two friends; the relaunch
        // can only show the cached lists next to the error.
        manage("suspend"); server.api("friends/approve.php", tal.token, mapOf("friendRequestId" to me.id))
        open(ActivityScenario.launch(MainActivity::class.java))
        // The counts are the cached ones from before the approval: one sent request, one friend
        // and one blocked user, plus the load error.
        listOf("בקשות חברות (1)", "noa", "בקשות שנשלחו (1)", "tal", "החברים שלי (1)", "rina", "חסומים (1)", "eli", "שגיאה בטעינת חברים").forEach(::see)
        // After unsuspending, retry reloads from the server: tal's approval now shows two friends
        // and the error is gone.
        manage("unsuspend"); tap("נסה שוב")
        see("החברים שלי (2)"); assertFalse(has("שגיאה בטעינת חברים"))
    }

    @Test fun addByInviteCodeSendsTheRequestAndShowsTheResult() {
        open(); tap("הוסף חבר"); type(code(rina)); tap("שלח בקשה")
        see("בקשת חברות נשלחה!"); see("בקשות שנשלחו (1)")
        tap("אישור"); assertFalse(has("בקשת חברות נשלחה!"))
        // Rina's only entry is the request, and it is incoming for her.
        assertTrue(list(rina).single()["isIncoming"].asBoolean)
    }

    @Test fun wrongInviteCodeIsShownInTheDialog() {
        open(); tap("הוסף חבר"); type("ZZZZZZ"); tap("שלח בקשה")
        see("קוד הזמנה לא נמצא"); tap("ביטול")
        // Cancelling after the lookup error closes the dialog, and no request is created on either
        // side.
        assertFalse(has("קוד הזמנה לא נמצא")); assertTrue(list(me).isEmpty())
    }

    @Test fun myQrShowsMyCodeAndScanningAFriendsQrAsksThem() {
        val scenario = open(); tap("הצג QR שלי")
        see(code(me)); compose.onNodeWithContentDescription("קוד QR").assertExists(); tap("סגור")
        tap("סרוק QR")
        // The scanner's answer carries rina's code under SCAN_RESULT, which the app sends as a
        // friend request.
        result(scenario, Intent().putExtra("SCAN_RESULT", code(rina)))
        see("בקשת חברות נשלחה!")
        assertEquals(me.id, list(rina).single()["friendUserId"].asString)
    }

    @Test fun approveIncomingAndCancelOutgoing() {
        val tal = server.register("tal"); ask(rina, me); ask(me, tal)
        open(); tap("אשר"); see("החברים שלי (1)")
        assertFalse(list(rina).single()["isPending"].asBoolean)
        // Waits until the cancel has reached the server and tal's row has left the screen.
        tap("בטל"); compose.waitUntil(10_000) { compose.waitForIdle(); list(tal).isEmpty() && !has("tal") }
    }

    @Test fun nicknamePermissionsBlockAndRemove() {
        server.befriend(me, rina); open()
        tap("אפשרויות"); tap("שנה כינוי"); type("רינוש"); tap("שמור"); see("רינוש")
        assertEquals("רינוש", list(me).single()["nickname"].asString)
        tap("אפשרויות"); tap("הרשאות")
        // Clicks each of the first six toggleable nodes once before the daily limit is typed.
        compose.onAllNodes(isToggleable()).apply { (0..5).forEach { get(it).performClick() } }
        type("3"); tap("שמור")
        // Compares the serialized JSON string, so key order and every value must match exactly,
        // including maxSignalsPerDay of 3 from the typed text.
        compose.waitUntil(10_000) { compose.waitForIdle(); list(me).single()["permissions"].toString() == """{"canRing":false,"canVibrate":false,"canFlashScreen":false,"canFlashLight":false,"canViewLocation":true,"canListenGuardian":true,"maxSignalsPerDay":3,"isBlocked":false}""" }
        tap("אפשרויות"); tap("חסום"); see("חסומים (1)")
        tap("בטל חסימה"); see("החברים שלי (1)")
        tap("אפשרויות"); tap("הסר חבר"); see("החברים שלי (0)"); assertTrue(list(rina).isEmpty())
    }

    @Test fun refusedPermissionChangeIsShown() {
        server.befriend(me, rina); open()
        tap("אפשרויות"); tap("הרשאות")
        // Rina ends the friendship while the permissions dialog is open, so the save that follows
        // is refused by the server.
        server.api("friends/remove.php", rina.token, mapOf("friendRequestId" to me.id))
        compose.onAllNodes(isToggleable())[0].performClick(); tap("שמור")
        see("חבר לא נמצא"); tap("נסה שוב"); see("החברים שלי (0)")
    }

    @Test fun contactsAskForPermissionAndFindVerifiedFriends() {
        val c = server.api("auth/telegram_verify.php", rina.token, mapOf("action" to "generate"))["message"].asString
        // The confirm call carries no token, and rina is verified with the international form of
        // the number.
        server.api("auth/telegram_verify.php", body = mapOf("action" to "confirm", "code" to c, "phoneNumber" to "+972501234567"))
        // The device's contacts cursor holds the same number in local, spaced form; the app must
        // match it to rina and show it as 0501234567.
        val scenario = open().onActivity { shadowOf(it.contentResolver).setCursor(Phone.CONTENT_URI,
            RoboCursor().apply { setColumnNames(listOf(Phone.NUMBER)); setResults(arrayOf(arrayOf("050-123 4567"))) }) }
        // Replays a permission-request result for READ_CONTACTS with the given grant code.
        fun answer(r: Int) = result(scenario, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(READ_CONTACTS)).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(r)))
        tap("מצא חברים מאנשי הקשר"); answer(PERMISSION_DENIED)
        assertEquals("נדרשת הרשאה לאנשי קשר כדי למצוא חברים", ShadowToast.getTextOfLatestToast())
        // The permission is granted on the application shadow before the granted answer, so a
        // later permission check also passes.
        tap("מצא חברים מאנשי הקשר"); shadowOf(server.context as android.app.Application).grantPermissions(READ_CONTACTS); answer(PERMISSION_GRANTED)
        see("0501234567"); tap("הוסף"); see("בקשת חברות נשלחה!")
        assertTrue(list(rina).single()["isIncoming"].asBoolean)
    }

    @Test fun verifyMyAccountByPhone() {
        open(); tap("אמת חשבון - קבל תג מאומת")
        val c = server.api("auth/telegram_verify.php", me.token, mapOf("action" to "generate"))["message"].asString
        // Before the bot side confirms the code, the check reports the account as still
        // unverified.
        see(c); tap("בדוק אימות"); see("החשבון עדיין לא אומת")
        server.api("auth/telegram_verify.php", body = mapOf("action" to "confirm", "code" to c, "phoneNumber" to "0501234567"))
        tap("בדוק אימות"); see("חשבון מאומת ✓")
    }
}
