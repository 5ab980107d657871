package com.solritro.signal.start

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.solritro.signal.BackendRule
import com.solritro.signal.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, where Robolectric is its host: runs the backend replacement
 * (stubs/backend) on 127.0.0.1, points the app's base-URL setting at it and launches MainActivity.
 * With -Dstart.login=<user name> it first registers that user on the backend and signs in through
 * TestLoginActivity (action=login, token, userId), as a test build would. What the first screen
 * shows is left in target/start/screen.png (a picture) and target/start/screen.txt (its text).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")   // a common phone's screen, so that the whole first screen shows
class AppStart {
    @get:Rule val server = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val login = System.getProperty("start.login")?.takeIf { it.isNotBlank() }
        if (login != null) {
            server.onboarded()
            server.signIn(server.register(login))
        } else {
            ActivityScenario.launch(MainActivity::class.java)
        }
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        compose.waitForIdle()
        val root = compose.onAllNodes(isRoot())[0]
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        File(out, "screen.txt").writeText(root.printToString(Int.MAX_VALUE) + "\n")
        File(out, "screen.png").outputStream().use {
            root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Backend: ${server.backend.baseUrl()}\nFirst screen written to ${out.absolutePath}/screen.png and screen.txt:\n" +
            File(out, "screen.txt").readText())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
