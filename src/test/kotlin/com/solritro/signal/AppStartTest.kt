package com.solritro.signal

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.solritro.signal.navigation.Screen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutATokenTheAppStartsAtLogin() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("התחבר")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("התחבר עם Google").assertExists()
    }

    @Test
    fun testLoginActivityOpensTheChatListSignedIn() {
        server.onboarded()
        server.signIn(server.register("dana"))
        // The bottom bar shows only on the tab routes, and ChatList is the first of them.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(Screen.Emergency.title)).fetchSemanticsNodes().isNotEmpty() }
        // (the top bar shows the same title until the user's name has loaded)
        compose.onNode(androidx.compose.ui.test.hasText(Screen.ChatList.title) and androidx.compose.ui.test.isSelected()).assertExists()
    }
}
