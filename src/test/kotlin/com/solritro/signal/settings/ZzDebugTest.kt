package com.solritro.signal.settings

import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.solritro.signal.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ZzDebugTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    private fun has(t: String, sub: Boolean = false) = compose.onAllNodesWithText(t, sub).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String, sub: Boolean = false) = compose.waitUntil(10_000) { has(t, sub) }
    private fun go(name: String, after: () -> Unit) {
        androidx.test.espresso.IdlingPolicies.setMasterPolicyTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        val u = server.register("dana"); server.onboarded(); server.signIn(u)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("תפריט").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("תפריט").performClick(); see("הגדרות"); compose.onNodeWithText("הגדרות").performClick()
        see("מחק חשבון")
        if (name.startsWith("noauto")) compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("מחק חשבון").onLast().performClick()
        after()
        try { compose.onNode(hasSetTextAction()).performTextInput("כן"); println("DBG $name typed OK") } catch (e: Throwable) { println("DBG $name FAIL1 " + e.toString().take(80)) }
        try { compose.onNode(hasSetTextAction()).assertTextContains("כן"); println("DBG $name text OK") } catch (e: Throwable) { println("DBG $name FAIL2 " + e.toString().take(80)) }
        try { compose.onAllNodesWithText("מחק חשבון").onLast().performClick(); compose.mainClock.advanceTimeBy(500); compose.waitUntil(5000) { compose.onAllNodesWithText("מחיקת החשבון נכשלה").fetchSemanticsNodes().isNotEmpty() }; println("DBG $name refused OK") } catch (e: Throwable) { println("DBG $name FAIL3 " + e.toString().take(80)) }
    }
    @Test fun h() { go("inspect") {
        repeat(3) {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle()
            val ch = android.view.Choreographer.getInstance()
            val qf = android.view.Choreographer::class.java.getDeclaredField("mCallbackQueues").apply { isAccessible = true }
            val qs = qf.get(ch) as Array<*>
            qs.forEachIndexed { t, q ->
                val hf = q!!.javaClass.getDeclaredField("mHead").apply { isAccessible = true }
                var r = hf.get(q)
                while (r != null) { val a = r.javaClass.getDeclaredField("action").apply { isAccessible = true }.get(r); println("DBG cb type=$t action=$a"); r = r.javaClass.getDeclaredField("next").apply { isAccessible = true }.get(r) }
            }
            val wg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val views = wg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wg) as List<android.view.View>
            views.forEach { v -> println("DBG root $v focused=${v.findFocus()} hasWindowFocus=${v.hasWindowFocus()} layoutReq=${v.isLayoutRequested} touch=${v.isInTouchMode}") }
            println("DBG ----")
        }
    } }
}
