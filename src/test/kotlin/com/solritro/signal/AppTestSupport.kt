package com.solritro.signal

import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import signin.GoogleSignInProvider
import android.os.Looper

/**
 * Starts the backend replacement on 127.0.0.1 for one test, points the app at it (the
 * "itut.base_url" setting), and starts every test signed out with onboarding not done: the
 * app's prefs outlive a single test inside one Robolectric sandbox.
 */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend
    val context: Context get() = ApplicationProvider.getApplicationContext()

    data class User(val id: String, val token: String, val username: String, val password: String)

    override fun before() {
        backend = Backend.start()
        System.setProperty("itut.base_url", backend.baseUrl())
        // Each test's app gets a DataStore of its own, in its own files dir: the app's edits made from
        // the main thread run their change on the main looper, which Robolectric empties after each
        // test, so one left there would hold a process-wide DataStore for the tests that follow.
        Class.forName("com.solritro.signal.data.repository.AuthRepositoryKt").getDeclaredField("dataStore\$delegate")
            .apply { isAccessible = true }.get(null)
            .let { d -> d.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(d, null) }
        listOf("itut_prefs", "auth_data", "friends_cache").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        // The part of a process start that Robolectric leaves out: the merged manifest's content
        // providers (FirebaseInitProvider, androidx.startup's InitializationProvider...), by init order.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }
        // Google's sign-in service, as on a phone with Play services: no framework Credential Manager
        // on this host, and the stand-in provider found through a service's meta-data.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName; name = "signin.GoogleSignInService"
            metaData = bundleOf("androidx.credentials.CREDENTIAL_PROVIDER_KEY" to GoogleSignInProvider::class.java.name)
        })
    }

    override fun after() {
        backend.stop()
        // The process ends here: Firebase keeps its app and FCM's token store in statics, which the
        // next test's app would otherwise find still bound to this one.
        FirebaseApp.getApps(context).forEach { it.delete() }
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
    }

    /** A call to the backend as another device would make it (the other user of a test). */
    fun api(path: String, token: String? = null, body: Map<String, Any?>? = null): JsonObject {
        val request = Request.Builder().url(backend.baseUrl() + path).apply {
            if (token != null) header("Authorization", "Bearer $token")
            if (body != null) post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
        }.build()
        OkHttpClient().newCall(request).execute().use { return Gson().fromJson(it.body!!.string(), JsonObject::class.java) }
    }

    fun register(username: String, password: String = "secret12", displayName: String = username): User {
        val r = api("auth/register.php", body = mapOf("username" to username, "password" to password, "displayName" to displayName))
        return User(r["userId"].asString, r["token"].asString, username, password)
    }

    /** Makes [a] and [b] approved friends, as their devices would: b asks with a's invite code, a approves. */
    fun befriend(a: User, b: User) {
        api("friends/add.php", b.token, mapOf("inviteCode" to api("user/invite_code.php", a.token)["inviteCode"].asString))
        api("friends/approve.php", a.token, mapOf("friendRequestId" to b.id))
    }

    /** Marks the first-run steps (profile, permissions) as done, as the app itself records them. */
    fun onboarded() {
        context.getSharedPreferences("itut_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("profile_setup_done", true).putBoolean("permissions_completed", true).commit()
    }

    /**
     * Signs [user] in through TestLoginActivity (action=login, token, userId); Robolectric only
     * records the MainActivity start that follows, so as the host it launches it here.
     */
    fun signIn(user: User): ActivityScenario<MainActivity> {
        val intent = Intent(context, TestLoginActivity::class.java)
            .putExtra("action", "login").putExtra("token", user.token).putExtra("userId", user.id)
        ActivityScenario.launch<TestLoginActivity>(intent)
        return ActivityScenario.launch(nextStartedActivity())
    }

    /** The next activity the app started (the host's part: Robolectric only records it). */
    fun nextStartedActivity(timeoutMs: Long = 10_000): Intent {
        val app = shadowOf(context as android.app.Application)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        error("no activity was started")
    }
}
