package com.solritro.signal.service

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records one voice message into an .m4a file (AAC in MPEG-4) in the cache directory. A new
 * instance is made for each recording. Times are in milliseconds and leave out paused spans.
 */
class AudioRecorderManager(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt = 0L
    private var pausedAt = 0L
    private var pausedTotal = 0L
    private var isPaused = false

    /**
     * Returns the file being written, or null when the recorder could not start (for example
     * without the microphone permission).
     */
    fun startRecording(): File? {
        return try {
            val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioEncodingBitRate(64_000)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            outputFile = file
            startedAt = SystemClock.elapsedRealtime()
            pausedTotal = 0L
            isPaused = false
            file
        } catch (e: Exception) {
            release()
            outputFile?.delete()
            outputFile = null
            null
        }
    }

    fun getElapsedTime(): Long {
        if (recorder == null) return 0L
        val now = if (isPaused) pausedAt else SystemClock.elapsedRealtime()
        return (now - startedAt - pausedTotal).coerceAtLeast(0L)
    }

    /**
     * The loudest level since the previous call, from 0 to 1.
     */
    fun getAmplitude(): Float {
        return try {
            val max = recorder?.maxAmplitude ?: 0
            (max / 32767f).coerceIn(0f, 1f)
        } catch (e: Exception) {
            0f
        }
    }

    fun pauseRecording() {
        if (recorder == null || isPaused) return
        try {
            recorder?.pause()
            pausedAt = SystemClock.elapsedRealtime()
            isPaused = true
        } catch (_: Exception) {}
    }

    fun resumeRecording() {
        if (recorder == null || !isPaused) return
        try {
            recorder?.resume()
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt
            isPaused = false
        } catch (_: Exception) {}
    }

    /**
     * Returns the finished file and its length in milliseconds. A recording too short to hold any
     * audio makes the recorder fail on stop; its file is then deleted and null returned.
     */
    fun stopRecording(): Pair<File, Int>? {
        val file = outputFile ?: return null
        val duration = getElapsedTime()
        return try {
            recorder?.stop()
            release()
            outputFile = null
            Pair(file, duration.toInt())
        } catch (e: Exception) {
            release()
            file.delete()
            outputFile = null
            null
        }
    }

    fun cancelRecording() {
        try {
            recorder?.stop()
        } catch (_: Exception) {}
        release()
        outputFile?.delete()
        outputFile = null
    }

    private fun release() {
        try {
            recorder?.release()
        } catch (_: Exception) {}
        recorder = null
        isPaused = false
    }
}
