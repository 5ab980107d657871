/*
 * Installs a process-wide handler for uncaught exceptions when the app starts. On a crash it
 * builds a JSON report with the message, stack trace, version code and device description, and
 * posts it synchronously to the server's crash_report endpoint from the crashing thread. It then
 * hands the crash to whatever handler was installed before. Any exception thrown while reporting
 * is swallowed, so the previous handler still runs.
 */
package com.solritro.signal

import android.os.Build
import android.util.Log
import dagger.hilt.android.HiltAndroidApp
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

@HiltAndroidApp
class ItutApplication : Hilt_ItutApplication() {
    override fun onCreate() {
        super.onCreate()
        
        // Send a crash report to the server, then hand the crash on to the previous handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // The main thread refuses network use by default; the app is ending, so the report may.
            android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX)
            try {
                val stackTrace = Log.getStackTraceString(throwable)
                val packageInfo = try {
                    packageManager.getPackageInfo(packageName, 0)
                } catch (e: Exception) { null }
                // Falls back to 0 when the package lookup throws.
                val versionCode = packageInfo?.longVersionCode ?: 0L
                val deviceName = "${Build.MANUFACTURER} ${Build.MODEL} (API ${Build.VERSION.SDK_INT})"
                
                val url = URL("${com.solritro.signal.data.remote.ApiClient.BASE_URL}app/crash_report.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                // Each limit is 3000 ms, which bounds how long the dying process waits on a
                // connect or a reply.
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.doOutput = true
                
                // A null message stays null here, and the string template below turns it into the
                // text "null".
                val safeError = throwable.message?.replace("\"", "'")
                val safeStack = stackTrace.replace("\"", "'")
                // JSONObject escapes the tabs, newlines and backslashes that stack traces and messages hold.
                val jsonBody = org.json.JSONObject().put("error", "${safeError}").put("stackTrace", safeStack)
                    .put("appVersion", "${versionCode}").put("device", deviceName).toString()
                
                OutputStreamWriter(connection.outputStream).use {
                    it.write(jsonBody)
                    it.flush()
                }
                
                // Reading the response code makes the request complete and waits for the server's
                // reply before disconnecting.
                connection.responseCode
                connection.disconnect()
            } catch (e: Exception) {}

            // When no handler existed before, the lambda simply returns after reporting.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
