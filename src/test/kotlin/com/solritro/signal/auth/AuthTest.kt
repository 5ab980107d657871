/*
 * Drives MainActivity's sign-in, registration and first-run screens under Robolectric against the
 * local backend that BackendRule starts. Controls and screens are found by their visible Hebrew
 * text. Each test first sets up state through the rule (register, onboarded, signIn). It then acts
 * in the UI and checks both the screen and what the backend, DataStore or SharedPreferences now
 * hold. When Screen.Emergency.title appears, the test takes it to mean the signed-in tab home,
 * whose bottom bar carries that title.
 */
package com.solritro.signal.auth

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import com.solritro.signal.BackendRule
import com.solritro.signal.MainActivity
import com.solritro.signal.TestLoginActivity
import com.solritro.signal.data.repository.GoogleAuthHelper
import com.solritro.signal.data.repository.dataStore
import com.solritro.signal.navigation.Screen
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Fixes the screen at 411dp by 891dp. The avatar test's swipe distance is worked out from this
 * width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthTest {
    /**
     * BackendRule clears the prefs and the DataStore before each test, so every test begins signed
     * out with onboarding not done.
     */
    @get:Rule val server = BackendRule()
    /**
     * This is an empty compose rule because ActivityScenario launches the activities. The rule
     * only finds and drives their composables.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits up to 10 s for a node whose text equals text, not just contains it. It throws a
     * timeout if none appears.
     */
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each pair is a field's shown label and the text to enter. onNodeWithText fails if more than
     * one node carries that label.
     */
    private fun type(vararg fields: Pair<String, String>) = fields.forEach { compose.onNodeWithText(it.first).performTextInput(it.second) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Reads the user's own profile from the backend with that user's token. This is how tests
     * check what the app saved.
     */
    private fun me(token: String) = server.api("user/profile.php", token)["user"].asJsonObject
    /**
     * The login button's text appearing is the proof that the app opened at the login screen.
     */
    private fun startAtLogin() = ActivityScenario.launch(MainActivity::class.java).also { see("התחבר") }

    @Test
    fun passwordSignInOpensTheChatList() {
        // register only creates the account. onboarded makes the sign-in land on the tab home
        // instead of profile setup.
        server.register("dana"); server.onboarded(); startAtLogin()
        type("שם משתמש" to "dana", "סיסמה" to "secret12"); click("התחבר")
        see(Screen.Emergency.title)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        // The error text is the message in the backend's login response, shown as the app received
        // it.
        server.register("dana"); startAtLogin()
        type("שם משתמש" to "dana", "סיסמה" to "wrong"); click("התחבר")
        see("שם משתמש או סיסמה שגויים")
    }

    @Test
    fun registeringANewAccountGoesOnToProfileSetup() {
        startAtLogin(); click("אין לך חשבון? הירשם")
        type("שם תצוגה" to "Dana", "שם משתמש" to "dana", "סיסמה" to "secret12"); click("הרשמה")
        see("הגדרת פרופיל")
        assertEquals("Dana", server.api("auth/login.php", body = mapOf("username" to "dana", "password" to "secret12"))["displayName"].asString)
    }

    @Test
    fun googleSignInWithTheDevicesAccountOpensTheChatList() {
        server.onboarded(); startAtLogin()
        // An empty itut.google_account makes the helper find no account, and its error message is
        // checked directly. The finally block removes the property so the button click below uses
        // the device account, which signs in as "Google User".
        System.setProperty("itut.google_account", "")   // a device without a Google account
        try { assertEquals("לא נמצא חשבון Google במכשיר", runBlocking { GoogleAuthHelper.signIn(server.context) }.exceptionOrNull()?.message) }
        finally { System.clearProperty("itut.google_account") }
        click("התחבר עם Google")
        see(Screen.Emergency.title); see("Google User")
    }

    @Test
    fun aStoredSessionStartsAtTheChatListAndSendsTheFcmToken() {
        val c = server.context
        // The host's part: the token FCM's servers gave this device, where FirebaseMessaging reads it.
        File(c.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // Writes the FCM token entry, with its no-backup marker file, where FirebaseMessaging
        // reads this device's token. No network fetch is then needed.
        c.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|000000000000|*",
            JSONObject(mapOf("token" to "fcm-token-given-to-this-device", "appVersion" to "404", "timestamp" to System.currentTimeMillis())).toString()).commit()
        // The session is stored through TestLoginActivity, and the scenario is closed at once. The
        // fresh launch on the next line must therefore resume from the stored session alone.
        val dana = server.register("dana"); server.onboarded(); server.signIn(dana).close()
        ActivityScenario.launch(MainActivity::class.java)
        see(Screen.Emergency.title)
        assertTrue(FirebaseApp.getApps(c).isNotEmpty())
        // Polls the profile until the app has sent the token from its FCM store. waitForIdle lets
        // the app's pending main-thread work run between checks.
        compose.waitUntil(5_000) { compose.waitForIdle(); me(dana.token)["fcmToken"].asString == "fcm-token-given-to-this-device" }
    }

    /**
     * NATIVE graphics give real Bitmap pixels and PNG encoding. These are needed to build the
     * picked photo and read the uploaded avatar's colors.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun setupProfileSavesNameAndAvatarThenAsksForPermissions() {
        val dana = server.register("dana")
        val app = server.signIn(dana)
        see("הגדרת פרופיל")
        type("שם פרטי" to "דנה", "שם משפחה" to "לוי")
        compose.onNodeWithContentDescription("הוסף תמונה").performClick()
        // Left half red, right half blue; the crop circle first shows the middle.
        val picture = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888).apply { for (x in 0 until 160) for (y in 0 until 80) setPixel(x, y, if (x < 80) Color.RED else Color.BLUE) }
        val photo = File(server.context.cacheDir, "p.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Answers the image picker: it takes the intent the activity started for a result and
        // returns RESULT_OK with the PNG file's Uri.
        app.onActivity { val a = shadowOf(it); a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        see("גרור וצבוט למיקום")
        // Dragged right by the circle's width (0.8 of the 411 px screen), the red half fills the circle.
        compose.onNode(isDialog()).performTouchInput { swipe(Offset(centerX - 160f, centerY), Offset(centerX + 170f, centerY), 500) }
        click("אישור"); click("המשך")
        see("הרשאות")
        assertEquals("דנה לוי", me(dana.token)["displayName"].asString)
        val avatar = OkHttpClient().newCall(Request.Builder().url(me(dana.token)["avatarUrl"].asString).build()).execute().body!!.bytes()
        // Reads pixel (505, 256) of the uploaded avatar. Strong red with little blue shows the
        // saved crop came from the left, red half.
        val edge = java.awt.Color(ImageIO.read(avatar.inputStream()).getRGB(505, 256))
        assertTrue("$edge", edge.red > 200 && edge.blue < 60)
        assertTrue(server.context.getSharedPreferences("itut_prefs", 0).getBoolean("profile_setup_done", false))
    }

    @Test
    fun permissionsScreenAsksForThemThenOpensTheChatList() {
        // Only profile setup is marked done, so after sign-in the app must stop at the permissions
        // screen.
        server.context.getSharedPreferences("itut_prefs", 0).edit().putBoolean("profile_setup_done", true).commit()
        val app = server.signIn(server.register("dana"))
        see("אשר הרשאות"); click("אשר הרשאות")
        app.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            // All five permissions must be in the one request. The all-zero result array reports
            // each as PERMISSION_GRANTED, which is 0.
            assertTrue(asked.requestedPermissions.toList().containsAll(listOf(ACCESS_FINE_LOCATION, READ_CONTACTS, RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS)))
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        see(Screen.Emergency.title)
        assertTrue(server.context.getSharedPreferences("itut_prefs", 0).getBoolean("permissions_completed", false))
    }

    @Test
    fun logoutClearsTheTokensEmptiesTheBackStackAndShowsLogin() {
        server.onboarded()
        val app = server.signIn(server.register("dana"))
        see(Screen.Emergency.title)
        compose.onNodeWithContentDescription("תפריט").performClick(); click("התנתקות")
        see("התחבר")
        compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { server.context.dataStore.data.first()[stringPreferencesKey("auth_token")] } == null }
        assertNull(server.context.getSharedPreferences("auth_data", 0).getString("auth_token", null))
        // Pressing back finishes the activity, which shows the login screen is the only entry left
        // on the back stack.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test
    fun testLoginActivityWithUsernameAndPasswordOpensTheAppSignedIn() {
        server.register("dana"); server.onboarded()
        // Here TestLoginActivity signs in with a username and password instead of a token.
        // nextStartedActivity picks up the MainActivity start it recorded.
        ActivityScenario.launch<TestLoginActivity>(Intent(server.context, TestLoginActivity::class.java)
            .putExtra("action", "login").putExtra("username", "dana").putExtra("password", "secret12"))
        ActivityScenario.launch<MainActivity>(server.nextStartedActivity())
        see(Screen.Emergency.title)
    }
}
