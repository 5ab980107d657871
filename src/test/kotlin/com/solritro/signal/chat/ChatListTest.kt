/*
 * Drives the chat list screen of MainActivity under Robolectric against the backend that
 * BackendRule runs, seeding users, friendships and conversations through its API before the app
 * starts. Each test sets up server state first, then calls start() to onboard and sign in, then
 * finds and taps nodes by visible text or content description through the helpers n, see, gone and
 * click. Users are lazy, so a user exists on the backend only once a test first touches its field.
 * Waits poll the semantics tree for up to ten seconds instead of asserting at once, because loads
 * finish asynchronously.
 */
package com.solritro.signal.chat

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.solritro.signal.BackendRule
import com.solritro.signal.MainActivity
import com.solritro.signal.navigation.Screen
import com.solritro.signal.navigation.bottomNavItems
import com.solritro.signal.service.ItutFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ChatListTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Registration runs on first access inside the test body, so a test that never touches a user
     * never creates it; the display name set here is what the header test looks for.
     */
    private val me by lazy { server.register("dana", displayName = "דנה") }
    private val bob by lazy { server.register("bob") }
    private val eli by lazy { server.register("eli") }
    /**
     * Registering and promoting happen together, so every use of root, such as suspendMe, acts
     * with admin rights.
     */
    private val root by lazy { server.register("root").also { server.backend.makeAdmin(it.id) } }
    /**
     * Tells rows in a dialog apart from the same name shown in the list behind it.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    private fun api(path: String, u: BackendRule.User, vararg kv: Pair<String, Any?>) = server.api(path, u.token, mapOf(*kv))
    /**
     * Text fields are excluded, so a query typed into a search box never counts as a match for the
     * name being searched.
     */
    private fun n(t: String) = compose.onAllNodes((hasText(t) or hasContentDescription(t)) and !hasSetTextAction())
    /**
     * waitUntil throws once 10 seconds pass without a match, which fails the test.
     */
    private fun see(t: String) = compose.waitUntil(10_000) { n(t).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    /**
     * Only the first match is clicked, so where a name appears more than once, tree order decides
     * which one.
     */
    private fun click(t: String) { see(t); n(t).onFirst().performClick() }
    /**
     * Replaces rather than appends, so each call sets the whole query; onNode fails if there isn't
     * exactly one editable node.
     */
    private fun type(s: String) = compose.onNode(hasSetTextAction()).performTextReplacement(s)
    private fun chat(from: BackendRule.User, text: String, to: BackendRule.User = me) =
        api("messages/start_conversation.php", from, "targetUserId" to to.id, "message" to text)["conversationId"].asString
    /**
     * While suspended, loading the list fails; the tests use this to force load errors and then
     * recover by unsuspending.
     */
    private fun suspendMe(on: Boolean) = api("admin/manage_user.php", root, "targetUserId" to me.id, "action" to if (on) "suspend" else "unsuspend")
    /**
     * Returns the scenario from signIn, which the share test closes before launching with its own
     * intents.
     */
    private fun start() = server.onboarded().let { server.signIn(me) }
    private fun launch(i: Intent.() -> Unit) = ActivityScenario.launch<MainActivity>(Intent(server.context, MainActivity::class.java).apply(i))
    /**
     * The send-options button only exists inside an open chat; when an id is given, the messaging
     * service's activeConversationId must equal it, proving which chat opened.
     */
    private fun chatOpened(c: String? = null) { see("אפשרויות שליחה"); c?.let { assertEquals(it, ItutFirebaseMessagingService.activeConversationId) } }

    @Test
    fun cachedListShowsAtOnceAndThePeriodicRefreshLoadsTheServersList() {
        server.befriend(me, bob); chat(bob, "היי")
        // Plants a cached list holding one conversation the server doesn't have, so it can only
        // come from the cache.
        server.context.getSharedPreferences("chat_cache", 0).edit().putString("conversations", """[{"id":"x","groupName":"ישנה"}]""").commit()
        // With the server load failing, the cached entry is all the list can show.
        suspendMe(true); start(); see("ישנה")
        // Advancing the main looper 10 seconds lets the periodic refresh run after unsuspending;
        // the server's list must then replace the cached one.
        suspendMe(false); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        see("היי"); gone(hasText("ישנה"))
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryLoads() {
        suspendMe(true); start(); see("שגיאה בטעינת שיחות")
        // Retry must load again: the empty state replaces the error.
        suspendMe(false); click("נסה שוב"); see("אין שיחות עדיין")
    }

    @Test
    fun headerAndDrawerShowMyProfileAndReachTheOtherScreensAndLogOut() {
        // The avatar URL can't be fetched; even so the header must not fall back to the one-letter
        // initial, which gone checks.
        server.backend.makeAdmin(me.id); api("user/update.php", me, "avatarUrl" to "http://127.0.0.1:1/a.png")
        start(); see("דנה"); see("מנהל"); gone(hasText("ד"))
        listOf(Screen.EditProfile, Screen.Settings, Screen.Admin, Screen.About).forEach {
            // Each screen must replace the main one, so the menu button is gone, then back must
            // return so the next pass can open the menu.
            click("תפריט"); click(it.title); gone(hasContentDescription("תפריט")); see(it.title); click("חזרה")
        }
        // Logging out must land on the sign-in screen.
        click("תפריט"); click("התנתקות"); see("התחבר עם Google")
    }

    @Test
    fun bottomBarHasFourTabsAndNoAdminEntryForOthers() {
        start()
        // Each tab must end up selected after its own click; isSelectable keeps drawer items with
        // the same title from matching.
        bottomNavItems.reversed().forEach { val tab = hasText(it.title) and isSelectable(); compose.onNode(tab).performClick(); compose.onNode(tab).assertIsSelected() }
        // me isn't admin in this test, so the drawer has the about entry and zero admin entries.
        click("תפריט"); see("אודות"); n("ניהול").assertCountEquals(0)
    }

    @Test
    fun messageRequestsHaveTheirOwnSectionAndEachRowOpensItsChat() {
        // Non-friends may now message me, so eli's chat lands as a message request while bob, a
        // friend, stays in the main list.
        api("user/settings.php", me, "messagePermission" to "everyone")
        server.befriend(me, bob); val b = chat(bob, "היי"); val e = chat(eli, "מי זה")
        // The section header counts one request; each row must open exactly its own conversation
        // id.
        start(); see("בקשות הודעה (1)"); click("eli"); chatOpened(e)
        click("חזרה"); click("bob"); chatOpened(b)
    }

    @Test
    fun newChatWithAFriendOrWithASearchedUser() {
        // eli is not a friend, so the search path only reaches a chat because eli allows everyone.
        server.befriend(me, bob); api("user/settings.php", eli, "messagePermission" to "everyone")
        start(); click("שיחה חדשה"); click("bob"); chatOpened()
        // The query "el" finds eli, but a one-character query must leave no eli row in the dialog.
        click("חזרה"); click("שיחה חדשה"); type("el"); see("eli"); type("e"); gone(hasText("eli") and inDialog)
        type("eli"); click("eli"); chatOpened()
    }

    @Test
    fun newChatRefusalsShowTheirText() {
        api("user/settings.php", eli, "messagePermission" to "everyone", "onlyVerifiedCanMessage" to true)
        // Touching bob registers him before the app starts so search can find him.
        bob; start(); click("שיחה חדשה")
        // bob keeps default settings and eli allows only verified senders; each pick must show its
        // own refusal text.
        type("bob"); click("bob"); see("המשתמש מאפשר הודעות מחברים בלבד")
        type("eli"); click("eli"); see("המשתמש מאפשר הודעות ממאומתים בלבד")
    }

    @Test
    fun groupIsCreatedFromChosenFriends() {
        server.befriend(me, bob); server.befriend(me, eli)
        start(); click("שיחה חדשה"); click("קבוצה חדשה"); type("משפחה"); click("bob"); click("eli")
        // The button text carries the count of chosen friends, 2 here; once created, the group
        // name shows in the list.
        click("צור קבוצה עם 2 חברים"); see("משפחה")
    }

    @Test
    fun conversationIsDeletedAfterConfirmation() {
        server.befriend(me, bob); chat(bob, "היי")
        // The long press is sent as a semantics action instead of a touch gesture; the delete
        // option it brings up must empty the list once confirmed.
        start(); see("bob"); n("bob").onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        click("מחק"); see("אין שיחות עדיין")
    }

    @Test
    fun sharedTextAndImageGoIntoTheChosenChat() {
        server.befriend(me, bob); server.befriend(me, eli); val b = chat(bob, "היי"); val e = chat(eli, "שלום")
        // Closing the first scenario lets each share intent start a fresh activity; the session
        // persists, since no login screen is expected afterwards.
        start().close()
        launch { action = Intent.ACTION_SEND; type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "ראו") }.use {
            // Typing "bo" filters the chat chooser so eli's row disappears.
            see("שתף קישור"); type("bo"); gone(hasText("eli") and inDialog)
            compose.onNode(hasText("bob") and inDialog).performClick(); chatOpened(b)
            // The shared text must already be in the chat's input field.
            compose.onNode(hasSetTextAction() and hasText("ראו")).assertExists()
        }
        launch { action = Intent.ACTION_SEND; type = "image/png"; putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/1.png")) }
        // The image share must open eli's chat with the image ready to send.
        see("שתף תמונה"); compose.onNode(hasText("eli") and inDialog).performClick(); chatOpened(e); see("שלח תמונה")
    }

    @Test
    fun tappedChatNotificationOpensItsChatAlsoAfterSigningIn() {
        // Onboarded but never signed in, so the app starts on the login screen.
        server.befriend(me, bob); val c = chat(bob, "היי"); server.onboarded()
        // The conversation_id extra must survive the sign-in step and then open that chat.
        launch { putExtra("conversation_id", c) }.use {
            see("התחבר עם Google"); compose.onNodeWithText("שם משתמש").performTextInput("dana")
            compose.onNodeWithText("סיסמה").performTextInput("secret12"); click("התחבר"); chatOpened(c)
        }
        // A second launch, already signed in, opens the chat straight away.
        launch { putExtra("conversation_id", c) }; chatOpened(c)
    }
}
