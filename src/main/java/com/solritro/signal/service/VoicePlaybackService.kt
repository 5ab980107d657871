/*
 * Plays one voice message at a time in a foreground service and mirrors its state in a media
 * notification and a media session. Callers use the companion's play, pause, stop and restart
 * helpers, which send action intents to onStartCommand, and the notification buttons send the same
 * intents back. onCreate stores the running service in the companion's instance field, so the
 * static getters and seekTo can read the player and progress without binding. While the player
 * plays, a main-thread coroutine polls it every 30 ms, updating currentProgress and totalDuration
 * and rebuilding the notification once per elapsed second. Completion and stopPlayback both end
 * the service with stopSelf.
 */
package com.solritro.signal.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.solritro.signal.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Voice message playback foreground service.
 * Plays audio via MediaPlayer and shows a media notification with
 * transport controls (restart, play/pause, stop) and the remaining time.
 */
class VoicePlaybackService : Service() {

    companion object {
        const val ACTION_PLAY = "com.solritro.signal.PLAY"
        const val ACTION_PAUSE = "com.solritro.signal.PAUSE"
        const val ACTION_STOP = "com.solritro.signal.STOP"
        const val ACTION_RESTART = "com.solritro.signal.RESTART"
        const val EXTRA_URL = "audio_url"
        const val EXTRA_DURATION = "duration"
        const val CHANNEL_ID = "voice_playback"
        const val NOTIFICATION_ID = 501
        /**
         * Holds the URL being played so UI code can tell which message is active. It is set when a
         * new URL starts loading, cleared on completion, stop and destroy, and left unchanged by
         * pause.
         */
        var currentPlayingUrl: String = ""
            private set

        /** Whether audio is actively playing (not paused). Safe to call from any state. */
        fun isCurrentlyPlaying(): Boolean {
            // Reports false when there is no running service or player, and also when reading
            // isPlaying throws in the player's current state.
            return try {
                instance?.mediaPlayer?.isPlaying == true
            } catch (_: Exception) {
                false
            }
        }

        /** Current playback progress (0f..1f). Safe to call anytime. */
        fun getCurrentProgress(): Float {
            // Reads the polled value rather than the player, so it changes only while polling runs
            // or when seekTo, restart, stop or completion set it. With no service it is 0f.
            return instance?.currentProgress ?: 0f
        }

        /** Current playback position in ms. */
        fun getCurrentPositionMs(): Long {
            return try {
                // Reads the position from the player directly, so it is current even between
                // polls. It is 0 when there is no service or player, or when the player's state
                // makes the call throw.
                instance?.mediaPlayer?.currentPosition?.toLong() ?: 0L
            } catch (_: Exception) {
                0L
            }
        }

        /** Total duration in ms. */
        fun getTotalDurationMs(): Long {
            // Starts as the duration passed to play, then becomes the player's own duration once
            // prepared and on each poll. It is 0 with no service.
            return instance?.totalDuration ?: 0L
        }

        // Global reference so companion methods can access service state
        private var instance: VoicePlaybackService? = null

        /**
         * startForegroundService requires the service to call startForeground soon, which
         * startPlayback does before preparing. The duration is in milliseconds and only seeds
         * totalDuration until the player reports its own.
         */
        fun play(context: Context, url: String, duration: Long) {
            val intent = Intent(context, VoicePlaybackService::class.java).apply {
                action = ACTION_PLAY
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_DURATION, duration)
            }
            context.startForegroundService(intent)
        }

        fun pause(context: Context) {
            val intent = Intent(context, VoicePlaybackService::class.java).apply {
                action = ACTION_PAUSE
            }
            // Uses plain startService, because the pause path calls stopForeground and never
            // startForeground.
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, VoicePlaybackService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        fun restart(context: Context) {
            val intent = Intent(context, VoicePlaybackService::class.java).apply {
                action = ACTION_RESTART
            }
            context.startService(intent)
        }

        /** Seek to a position (0f..1f) while playing. Safe to call anytime. */
        fun seekTo(fraction: Float) {
            // Acts directly on the live player from the calling thread rather than through an
            // intent. The fraction is clamped to 0..1 and scaled by the player's duration, so 0.25
            // of a 40 000 ms clip seeks to 10 000 ms. A duration of zero or less, or one that
            // cannot be read, returns without seeking.
            val inst = instance ?: return
            val mp = inst.mediaPlayer ?: return
            try {
                val dur = try { mp.duration } catch (_: Exception) { 0 }
                if (dur <= 0) return
                mp.seekTo((fraction.coerceIn(0f, 1f) * dur).toInt())
                inst.currentProgress = fraction.coerceIn(0f, 1f)
            } catch (_: Exception) {}
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * URL of the loaded player. startPlayback compares it to choose between resuming and
     * reloading, and stopPlayback clears it so the next play reloads.
     */
    private var currentUrl: String = ""
    private var totalDuration: Long = 0L
    private var currentProgress: Float = 0f  // 0f..1f, updated by polling
    private var progressJob: Job? = null
    /**
     * The Main dispatcher runs polling on the thread that makes the notification updates.
     * SupervisorJob keeps one failing child from cancelling the scope, and onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Not bindable, so all control arrives through start intents or the media session.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published before any command is handled, so the companion getters see this service until
        // onDestroy clears it.
        instance = this
        createNotificationChannel()
        setupMediaSession()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // A play intent without a URL is ignored. The notification's play button carries
                // currentUrl, so resuming from it matches the loaded file.
                val url = intent.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
                val duration = intent.getLongExtra(EXTRA_DURATION, 0L)
                // The caller's duration is used only while totalDuration is still 0. After that,
                // the duration the player reported wins.
                if (totalDuration == 0L) totalDuration = duration
                startPlayback(url)
            }
            ACTION_PAUSE -> pausePlayback()
            ACTION_STOP -> stopPlayback()
            ACTION_RESTART -> restartPlayback()
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so playback does not resume on its own.
        return START_NOT_STICKY
    }

    private fun startPlayback(url: String) {
        // If the same file is already loaded, just resume it
        if (currentUrl == url && mediaPlayer != null) {
            // Resume path: the player is reused, and foreground status is restored because
            // pausePlayback dropped it with stopForeground.
            try {
                mediaPlayer?.start()
                startProgressPolling()
                startForeground(NOTIFICATION_ID, buildNotification(true))
                updateMediaSessionState(true)
            } catch (_: Exception) {}
            return
        }

        // The previous player is released and polling is stopped before a new player is created,
        // so only one player and one polling job exist at a time.
        progressJob?.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
        currentUrl = url
        currentPlayingUrl = url
        currentProgress = 0f
        // Foreground at once, as startForegroundService asks, however long preparation takes.
        startForeground(NOTIFICATION_ID, buildNotification(true))

        // setDataSource runs synchronously, and prepareAsync then loads the file without blocking
        // the calling thread.
        mediaPlayer = MediaPlayer().apply {
            // A file that can't be read ends playback as an error does.
            try { setDataSource(url) } catch (_: Exception) { release(); stopPlayback(); return }
            // The prepared duration replaces the seeded value before the notification's remaining
            // time is computed.
            setOnPreparedListener { mp ->
                totalDuration = mp.duration.toLong()
                mp.start()
                // Once playback has begun, the notification shows the prepared duration.
                startForeground(NOTIFICATION_ID, buildNotification(true))
                startProgressPolling()
                updateMediaSessionState(true)
            }
            // Completion resets progress and clears currentPlayingUrl but keeps mediaPlayer and
            // currentUrl. Detaching leaves the paused notification in place, and stopSelf then
            // leads to onDestroy, which releases the player.
            setOnCompletionListener {
                currentProgress = 0f
                progressJob?.cancel()
                currentPlayingUrl = ""
                updateNotification(false)
                updateMediaSessionState(false)
                stopForeground(STOP_FOREGROUND_DETACH)
                stopSelf()
            }
            // Returning true marks the error as handled, so the completion listener is not also
            // called. stopPlayback has already released the player.
            setOnErrorListener { _, _, _ ->
                stopPlayback()
                true
            }
            // Preparation is asynchronous. start and polling wait for the prepared listener.
            prepareAsync()
        }
    }

    /**
     * Leaves the player loaded and currentUrl set, so a later play with the same URL resumes from
     * the paused position.
     */
    private fun pausePlayback() {
        try {
            mediaPlayer?.pause()
        } catch (_: Exception) {}
        progressJob?.cancel()
        // Stop foreground so notification is dismissable
        stopForeground(STOP_FOREGROUND_DETACH)
        // Posted after stopForeground so the detached notification shows the paused state and a
        // play button.
        updateNotification(false)
        updateMediaSessionState(false)
    }

    /**
     * If seekTo or start throws, the later steps are skipped, so progress, polling and the
     * notification keep their previous state.
     */
    private fun restartPlayback() {
        try {
            mediaPlayer?.seekTo(0)
            mediaPlayer?.start()
            currentProgress = 0f
            startProgressPolling()
            updateNotification(true)
            updateMediaSessionState(true)
        } catch (_: Exception) {}
    }

    /**
     * Full teardown. Afterwards no player, URL or progress remains, the notification is removed,
     * and stopSelf leads to onDestroy.
     */
    private fun stopPlayback() {
        progressJob?.cancel()
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {}
        // Released even when stop() refuses (still preparing, or after an error).
        mediaPlayer?.release()
        mediaPlayer = null
        currentUrl = ""
        currentPlayingUrl = ""
        currentProgress = 0f
        // REMOVE takes the notification away, unlike the DETACH used by pause and completion.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startProgressPolling() {
        progressJob?.cancel()
        progressJob = scope.launch {
            // Starts at -1 so the first poll with a playing player always refreshes the
            // notification.
            var shownSecond = -1L
            while (true) {
                try {
                    val mp = mediaPlayer
                    // A paused or missing player is skipped, but the loop keeps running until
                    // progressJob is cancelled.
                    if (mp != null && mp.isPlaying) {
                        val pos = mp.currentPosition.toLong()
                        val dur = mp.duration.toLong()
                        if (dur > 0) {
                            // For example, 12 500 ms of a 50 000 ms clip gives a progress of 0.25.
                            currentProgress = pos.toFloat() / dur.toFloat()
                            totalDuration = dur
                            // The notification's remaining time is rebuilt once a second.
                            if (pos / 1000 != shownSecond) { shownSecond = pos / 1000; updateNotification(true) }
                        }
                    }
                } catch (_: Exception) {}
                // Cancelling progressJob takes effect at this suspension point.
                delay(30L)  // ~33fps — fast enough for smooth progress updates
            }
        }
    }

    /**
     * Session callbacks come from media buttons and system controls. onPause and onStop reuse the
     * same paths as the intents.
     */
    private fun setupMediaSession() {
        mediaSession = MediaSessionCompat(this, "ItutVoice").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    // Starts the existing player without the reload or startForeground steps of
                    // startPlayback.
                    mediaPlayer?.start()
                    startProgressPolling()
                    updateNotification(true)
                    updateMediaSessionState(true)
                }

                override fun onPause() {
                    pausePlayback()
                }

                override fun onStop() {
                    stopPlayback()
                }

                // Moves the player only. currentProgress catches up on the next poll while the
                // player is playing.
                override fun onSeekTo(pos: Long) {
                    mediaPlayer?.seekTo(pos.toInt())
                }
            })
            isActive = true
        }
    }

    /**
     * Each call republishes both state and metadata, so the session's position and duration follow
     * the player. Only the playing and paused states are used, so stop and completion also report
     * paused.
     */
    private fun updateMediaSessionState(playing: Boolean) {
        val state = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO
            )
            .setState(
                if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                mediaPlayer?.currentPosition?.toLong() ?: 0L,
                1f
            )
            .build()
        mediaSession?.setPlaybackState(state)
        // The metadata duration comes from totalDuration, so before preparation it is the caller's
        // seeded value.
        mediaSession?.setMetadata(
            android.support.v4.media.MediaMetadataCompat.Builder()
                .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE, "הודעה קולית")
                .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST, "איתות")
                .putLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION, totalDuration)
                .build()
        )
    }

    /**
     * IMPORTANCE_LOW keeps updates silent while the notification is rebuilt every second. Creating
     * a channel whose id already exists only updates its name and description.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ניגון הודעות קוליות",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "ניגון הודעה קולית ברקע"
            setShowBadge(false)
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Builds a fresh notification on each call. Request codes 0 to 3 keep the four PendingIntents
     * distinct, and FLAG_UPDATE_CURRENT lets the play/pause intent change its action on each
     * rebuild.
     */
    @Suppress("DEPRECATION")
    private fun buildNotification(isPlaying: Boolean): Notification {
        // Content intent — open MainActivity
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Action intents
        val playPauseIntent = Intent(this, VoicePlaybackService::class.java).apply {
            // The middle button sends the opposite of the current state.
            action = if (isPlaying) ACTION_PAUSE else ACTION_PLAY
            putExtra(EXTRA_URL, currentUrl)
        }
        val playPausePending = PendingIntent.getService(
            this, 1, playPauseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, VoicePlaybackService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPending = PendingIntent.getService(
            this, 2, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val restartIntent = Intent(this, VoicePlaybackService::class.java).apply {
            action = ACTION_RESTART
        }
        val restartPending = PendingIntent.getService(
            this, 3, restartIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Remaining time text
        val pos = mediaPlayer?.currentPosition?.toLong() ?: 0L
        val total = totalDuration
        // For example, a total of 95 000 ms and a position of 20 000 ms leave 75 000 ms, or 75 s,
        // shown as 1:15. coerceAtLeast keeps a position past the seeded total from going negative.
        val remaining = (total - pos).coerceAtLeast(0)
        val remainingSec = remaining / 1000
        val remainingText = String.format("%d:%02d", remainingSec / 60, remainingSec % 60)
        val icon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val statusText = if (isPlaying) "מנגן... " else "מושהה "

        // The notification is ongoing only while playing, so a paused one can be swiped away,
        // which fires the stop intent. The compact view shows all three actions, in the order
        // restart, play/pause, close.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.solritro.signal.R.drawable.ic_launcher_foreground)
            .setContentTitle("הודעה קולית")
            .setContentText(statusText + remainingText)
            .setContentIntent(openPending)
            .setOngoing(isPlaying)
            .setShowWhen(false)
            .setDeleteIntent(stopPending)
            // Transport controls
            .addAction(android.R.drawable.ic_media_previous, "התחלה", restartPending)
            .addAction(icon, if (isPlaying) "השהה" else "נגן", playPausePending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "סגור", stopPending)
            .setStyle(
                MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(stopPending)
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        return builder.build()
    }

    /**
     * Replaces the notification in place under the foreground id. Errors from posting are ignored.
     */
    private fun updateNotification(isPlaying: Boolean) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, buildNotification(isPlaying))
        } catch (_: Exception) {}
    }

    /**
     * Clears the companion reference first so the getters stop reading this service, then cancels
     * polling and the scope before releasing the player and the session.
     */
    override fun onDestroy() {
        instance = null
        currentPlayingUrl = ""
        progressJob?.cancel()
        scope.cancel()
        mediaPlayer?.release()
        mediaSession?.release()
        super.onDestroy()
    }
}
