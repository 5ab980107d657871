/*
 * Tests the chat screen and the group settings from dana's device ("me"), while bob and carol act
 * only through the backend. A test usually opens with openChat: bob becomes a friend and writes
 * first, then the chat is opened from the chat list. Helpers send and read messages as bob in conv
 * by default. The UI helpers find nodes by text or content description and wait up to 10 s. Checks
 * run both ways: what the screen shows after API actions, and what the backend holds after UI
 * actions.
 */
package com.solritro.signal.chat

import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore.Images
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.solritro.signal.BackendRule
import com.solritro.signal.BackendRule.User
import com.solritro.signal.MainActivity
import com.solritro.signal.service.ItutFirebaseMessagingService
import java.time.Duration
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ChatConversationTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Users are registered lazily, on first use, so a test registers only the users it touches, in
     * the order it touches them.
     */
    val me by lazy { server.register("dana") }
    val bob by lazy { server.register("bob") }
    val carol by lazy { server.register("carol") }
    /**
     * Set by openChat, or directly by tests that build the conversation themselves. The send and
     * history helpers default to it.
     */
    lateinit var conv: String

    fun api(path: String, body: Map<String, Any?>? = null, u: User = bob) = server.api(path, u.token, body)
    /**
     * extra pairs are merged into the request body. The returned message object gives the id used
     * for later edits, reactions and deletes.
     */
    fun send(text: String, vararg extra: Pair<String, Any?>, u: User = bob, c: String = conv) =
        api("messages/send.php", mapOf("conversationId" to c, "content" to text) + extra, u)["message"].asJsonObject
    /**
     * Tests treat index 0 as the oldest message and last() as the newest.
     */
    fun history(u: User = bob, c: String = conv) = api("messages/history.php?conversation_id=$c", u = u)["messages"].asJsonArray.map { it.asJsonObject }
    fun node(t: String) = hasText(t, true) or hasContentDescription(t)
    fun nodes(t: String) = compose.onAllNodes(node(t)).fetchSemanticsNodes().size
    fun until(f: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); f() }
    fun see(t: String) = until { nodes(t) > 0 }
    /**
     * Waits with a substring match, then clicks the first node whose text equals t exactly. It
     * searches the unmerged tree.
     */
    fun click(t: String) { see(t); compose.onAllNodes(hasText(t) or hasContentDescription(t), true).onFirst().performClick() }
    /**
     * Scrolls the item into view first, since options far down a menu may lie off screen.
     */
    fun option(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()
    /**
     * A long press on a message opens its actions and selection. The match is on a substring of
     * the text.
     */
    fun hold(t: String) { see(t); compose.onAllNodes(hasText(t, true), true).onFirst().performTouchInput { longClick() } }
    /**
     * Replaces the whole text of the one node that accepts text input. It fails if there are
     * several.
     */
    fun type(t: String) = compose.onNode(hasSetTextAction()).performTextReplacement(t)
    /**
     * Throws if u's conversation list has no entry with id c.
     */
    fun convOf(u: User, c: String = conv) = api("messages/conversations.php", u = u)["conversations"].asJsonArray.map { it.asJsonObject }.first { it["id"].asString == c }
    /**
     * Runs every main-looper task due within the next 3 s of Robolectric's clock. Timed refreshes
     * fire without waiting in real time.
     */
    fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /** Bob, my friend, writes [text] to me ([before] runs next), and I open his chat from the chat list. */
    fun openChat(text: String = "שלום", before: () -> Unit = {}) {
        // The friendship comes first, so bob's start_conversation makes an ordinary chat, not a
        // message request. before() runs after the conversation exists but before sign-in, so its
        // messages are there when the chat opens.
        server.befriend(me, bob)
        conv = api("messages/start_conversation.php", mapOf("targetUserId" to me.id, "message" to text))["conversationId"].asString
        before()
        server.onboarded(); server.signIn(me)
        click("bob"); see("אפשרויות שליחה")
    }

    @Test
    fun readsTheChatWithTheOtherSidesTypingAndMessages() {
        // bob gets a code and confirms it with a phone number, so his chat should show the
        // verified badge.
        val code = api("auth/telegram_verify.php", mapOf("action" to "generate"))["message"].asString
        server.api("auth/telegram_verify.php", body = mapOf("action" to "confirm", "code" to code, "phoneNumber" to "0501234567"))
        openChat()
        see("שלום"); see("מאומת"); see("מחובר/ת")
        assertEquals(conv, ItutFirebaseMessagingService.activeConversationId)
        api("messages/typing.php", mapOf("conversationId" to conv))
        poll(); see("מקליד/ה...")
        send("מה נשמע")
        poll(); see("מה נשמע")
        // Exactly one tone plays for bob's message arriving while his chat is open.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        click("חזרה"); see("צ'אטים")
        assertNull(ItutFirebaseMessagingService.activeConversationId)
    }

    @Test
    fun sendsTextWithATypingIndicatorAndAnUrgentMessage() {
        openChat()
        type("היי")
        // Typing in the field must make the app report typing for this conversation before
        // anything is sent.
        until { api("messages/typing_status.php?conversation_id=$conv")["isTyping"].asBoolean }
        click("שלח")
        until { history().last()["content"].asString == "היי" }
        type("דחוף!"); click("אפשרויות שליחה"); option("שלח כהודעה דחופה")
        see("⚠️ דחוף")
        assertEquals("urgent_message", history().last()["specialType"].asString)
        // The urgent send must mark bob's push, whose data carries urgent as the string "true".
        assertEquals("true", server.backend.pushesFor(bob.id).last().data["urgent"])
    }

    @Test
    fun repliesToAMessageAndJumpsToTheQuotedOne() {
        openChat("ראשונה") { val first = history()[0]["id"]; repeat(20) { send("x$it") }; send("ref", "replyToId" to first) }
        hold("ref"); click("השב"); see("תגובה לbob")
        type("כן"); click("שלח")
        until { history().last().let { it["content"].asString == "כן" && it["replyToId"] == history()[21]["id"] } }
        until { compose.onAllNodes(hasText("כן")).fetchSemanticsNodes().isNotEmpty() } // the list has taken in the sent reply
        // x0 is not shown because the list opened at the newest messages. Tapping the quote of the
        // first message must scroll back to it.
        assertEquals(0, nodes("x0"))
        click("ראשונה"); until { nodes("x0") > 0 }
    }

    @Test
    fun selectsReactsEditsForwardsAndDeletesMessages() {
        var other = ""
        // carol is befriended and writes first, so she appears as a forward target and other holds
        // her conversation.
        openChat { server.befriend(me, carol); other = api("messages/start_conversation.php", mapOf("targetUserId" to me.id, "message" to "היי"), carol)["conversationId"].asString }
        val mine = send("טעות", u = me)["id"].asString
        // A long press starts selection, and tapping a second message makes the count 2. The
        // selection is then cancelled.
        poll(); hold("שלום"); click("טעות"); see("2 נבחרו"); click("ביטול בחירה")
        hold("שלום"); click("👍")
        until { history()[0]["reactions"].asJsonObject[me.id]?.asString == "👍" }
        hold("שלום"); click("עוד אימוג'י"); click("😎")
        until { history()[0]["reactions"].asJsonObject[me.id]?.asString == "😎" }
        // bob reacts to my message through the backend. The reaction appears only after a poll
        // refreshes the chat.
        api("messages/react.php", mapOf("message_id" to mine, "emoji" to "❤️"))
        poll(); see("❤️")
        hold("טעות"); click("ערוך"); type("תיקון"); click("שמור")
        see("נערך"); assertEquals("תיקון", history()[1]["content"].asString)
        hold("תיקון"); click("העבר"); click("carol")
        until { history(carol, other).last()["content"].asString == "תיקון" }
        hold("תיקון"); click("מחק"); click("מחק אצל כולם")
        until { history().size == 1 }
        hold("שלום"); click("מחק"); click("מחק אצלי")
        until { nodes("שלום") == 0 }
        assertEquals(1, history().size)
    }

    @Test
    fun sendsSlowRevealAndShowsTimeLockedMessages() {
        // The message unlocks an hour after sending (3,600,000 ms), so only its lock label shows.
        openChat { send("נעול", "specialType" to "time_lock", "unlockAt" to System.currentTimeMillis() + 3_600_000) }
        see("🔒 נעולה עד"); compose.onNodeWithText("נעול").assertDoesNotExist()
        // Sending with the slow-reveal option and continuing stores a reveal duration of 5
        // minutes.
        type("סוד"); click("אפשרויות שליחה"); option("טקסט נחשף בהדרגה"); click("המשך")
        until { history().last()["specialData"]?.asJsonObject?.get("durationMinutes")?.asInt == 5 }
        click("הקש/י לצפייה"); see("סוד")
    }

    @Test
    fun acceptsOneMessageRequestAndBlocksAnother() {
        // Accepting messages from everyone lets bob and carol, who are not friends, start chats.
        // These arrive as message requests.
        api("user/settings.php", mapOf("messagePermission" to "everyone"), me)
        conv = api("messages/start_conversation.php", mapOf("targetUserId" to me.id, "message" to "היי"))["conversationId"].asString
        val carolConv = api("messages/start_conversation.php", mapOf("targetUserId" to me.id, "message" to "הי"), carol)["conversationId"].asString
        server.onboarded(); server.signIn(me)
        click("bob"); see("בקשת הודעה"); click("אישור")
        until { nodes("בקשת הודעה") == 0 }
        assertTrue(convOf(me)["isAccepted"].asBoolean)
        // Blocking carol from her request returns to the chat list. Her next send must then come
        // back with success false.
        click("חזרה"); click("carol"); click("חסימה"); see("צ'אטים")
        until { !api("messages/send.php", mapOf("conversationId" to carolConv, "content" to "?"), carol)["success"].asBoolean }
    }

    @Test
    fun mutesAndDeletesTheConversation() {
        // The device holds the received photo, named by its file id, and an unrelated one whose name contains that id.
        val photos = server.context.contentResolver
        // Both photos go into the MediaStore as image entries with only a name and a type.
        listOf("12.jpg", "IMG_1234.jpg").forEach { photos.insert(Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Images.Media.DISPLAY_NAME, it); put(Images.Media.MIME_TYPE, "image/jpeg") }) }
        // bob's image message points at file_id=12 on the backend.
        openChat { send(server.backend.baseUrl() + "messages/media.php?file_id=12", "type" to "IMAGE") }
        click("אפשרויות"); click("השתקה"); click("שעה")
        // Keeps sending until a message arrives that adds no push to me, showing the mute has
        // reached the backend.
        until { val n = server.backend.pushesFor(me.id).size; send("?"); server.backend.pushesFor(me.id).size == n }
        // The switch in the delete dialog is turned on before confirming, and the received photo
        // must then be removed.
        click("אפשרויות"); click("מחיקת שיחה"); compose.onNode(isToggleable()).performClick(); click("מחק")
        see("צ'אטים")
        until { api("messages/conversations.php", u = me)["conversations"].asJsonArray.isEmpty }
        // Only "12.jpg" may be removed, although "IMG_1234.jpg" also contains 12.
        assertEquals(listOf("IMG_1234.jpg"), photos.query(Images.Media.EXTERNAL_CONTENT_URI, arrayOf(Images.Media.DISPLAY_NAME), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })
    }

    @Test
    fun renamesAGroupAndAddsAndRemovesMembers() {
        val dave = server.register("dave")
        listOf(bob, carol, dave).forEach { server.befriend(me, it) }
        // The group has bob and carol. dave is a friend who is not in it.
        conv = api("groups/create.php", mapOf("name" to "משפחה", "memberIds" to listOf(bob.id, carol.id)), me)["conversationId"].asString
        server.onboarded(); server.signIn(me)
        // The first tap opens the group from the chat list. The second tap, on the name in the
        // chat's top bar, opens the group settings.
        click("משפחה"); see("אפשרויות שליחה"); click("משפחה")
        until { compose.onAllNodes(hasText("הסר")).fetchSemanticsNodes().size == 2 }   // bob and carol, who have not written
        assertEquals(1, compose.onAllNodes(hasText("הוסף")).fetchSemanticsNodes().size)   // dave alone
        // The rename field is the text input that currently holds the group name.
        compose.onNode(hasSetTextAction() and hasText("משפחה")).performTextReplacement("חברים")
        // option adds dave, the one friend with an add button. There are then three remove
        // buttons.
        click("שמור שם"); option("הוסף")
        until { compose.onAllNodes(hasText("הסר")).fetchSemanticsNodes().size == 3 }
        click("הסר"); click("סגור")
        see("חברים")
        val group = convOf(me)
        assertEquals("חברים", group["groupName"].asString)
        assertEquals(setOf(me.id, carol.id, dave.id), group["participants"].asJsonArray.map { it.asString }.toSet())
    }

    @Test
    fun sharedTextAppearsInTheChatInput() {
        openChat()
        // A plain-text share into MainActivity opens a chat picker. Picking bob there must put the
        // shared link into his chat's input.
        ActivityScenario.launch<MainActivity>(Intent(server.context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://x.example/a"))
        see("שתף קישור")
        compose.onAllNodes(hasText("bob") and hasAnyAncestor(isDialog())).onFirst().performClick()
        until { compose.onAllNodes(hasSetTextAction() and hasText("https://x.example/a")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anEditOfSomeoneElsesMessageIsNotOfferedAndAServerRefusalIsShown() {
        openChat()
        // For bob's message the actions include reply but not edit.
        hold("שלום"); see("השב"); assertEquals(0, nodes("ערוך")); click("ביטול בחירה")
        val mine = send("שלי", u = me)["id"]
        poll(); hold("שלי"); click("ערוך")
        // My message is deleted on the backend while its edit is open, so saving must show the
        // backend's not-found error.
        api("messages/delete_message.php", mapOf("messageId" to mine, "mode" to "everyone"), me)
        type("שונה"); click("שמור")
        see("ההודעה לא נמצאה")
    }

    @Test
    fun aRefusedSendShowsAnError() {
        openChat()
        // bob blocks me, so my send fails and the chat shows the send error.
        api("user/block_user.php", mapOf("targetUserId" to me.id))
        type("היי"); click("שלח")
        see("שגיאה בשליחת הודעה")
    }
}
