package com.solritro.signal.data.repository

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.solritro.signal.BuildConfig
import com.solritro.signal.data.remote.ApiClient
import com.solritro.signal.data.remote.ApiService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Checks app/version.php against this build, downloads a newer package into the cache and hands
 * it to the system installer. state drives the update dialogs in ItutApp.
 */
@Singleton
class UpdateManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiService: ApiService
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A failed check is silent: the state goes back to Idle and no dialog shows.
     */
    suspend fun checkForUpdate() {
        _state.value = UpdateState.Checking
        try {
            val response = apiService.checkVersion()
            val body = response.body()
            if (response.isSuccessful && body != null && body.success) {
                if (body.versionCode > BuildConfig.VERSION_CODE) {
                    _state.value = UpdateState.Available(
                        UpdateInfo(
                            versionCode = body.versionCode,
                            versionName = body.versionName,
                            downloadUrl = body.downloadUrl,
                            releaseNotes = body.releaseNotes,
                            fileSize = body.fileSize,
                            // A build older than the lowest supported version must update too.
                            forceUpdate = body.forceUpdate || BuildConfig.VERSION_CODE < body.minVersionCode
                        )
                    )
                } else {
                    _state.value = UpdateState.UpToDate
                }
            } else {
                _state.value = UpdateState.Idle
            }
        } catch (e: Exception) {
            _state.value = UpdateState.Idle
        }
    }

    fun startDownload(info: UpdateInfo) {
        // A second tap while a download runs starts nothing new.
        if (_state.value is UpdateState.Downloading) return
        _state.value = UpdateState.Downloading(0)
        scope.launch {
            try {
                val file = download(info)
                _state.value = UpdateState.Installing
                withContext(Dispatchers.Main) { install(file) }
            } catch (e: Exception) {
                _state.value = UpdateState.Error("שגיאה בהורדת העדכון, נסה שוב")
            }
        }
    }

    fun dismiss() {
        _state.value = UpdateState.Idle
    }

    /**
     * Writes the package to cache/updates/, reporting progress in whole percent while the size is
     * known.
     */
    private fun download(info: UpdateInfo): File {
        // A relative download path is resolved against the API's base URL.
        val url = if (info.downloadUrl.startsWith("http")) info.downloadUrl else ApiClient.BASE_URL + info.downloadUrl
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "itut-${info.versionCode}.apk")
        val request = Request.Builder().url(url).build()
        ApiClient.provideOkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            val body = response.body ?: throw java.io.IOException("Empty body")
            // The server's length wins; the announced size is the fallback when it sends none.
            val total = body.contentLength().takeIf { it > 0 } ?: info.fileSize
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var lastProgress = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            val progress = (done * 100 / total).toInt().coerceIn(0, 100)
                            if (progress != lastProgress) {
                                lastProgress = progress
                                _state.value = UpdateState.Downloading(progress)
                            }
                        }
                    }
                }
            }
        }
        return file
    }

    /**
     * The installer reads the file through this app's FileProvider ("<package>.fileprovider",
     * xml/file_paths), which must cover the cache directory.
     */
    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
