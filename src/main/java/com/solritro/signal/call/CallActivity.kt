/*
 * Call state lives in Compose state fields that CallScreen reads, while server requests and signal
 * handling run as coroutines on an IO scope. onCreate picks one of three starts from the intent
 * extras: set up the peer connection and send an offer, answer at once, or ring and poll. The
 * status loop moves new signals into pendingSignals. applySignals hands them to the peer
 * connection once one exists, and remote ICE candidates wait in queuedRemoteCandidates until
 * remoteDescriptionSet is true. The finished flag stops a call from being ended twice, and
 * releaseMedia hands the WebRTC objects to a separate thread to be freed. Top-level helpers format
 * the duration and draw buttons, the avatar and video renderers.
 */
package com.solritro.signal.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.compose.AsyncImage
import com.solritro.signal.data.remote.ApiClient
import com.solritro.signal.data.remote.CallSignal
import com.solritro.signal.data.remote.CallStatusResponse
import com.solritro.signal.ui.theme.Error
import com.solritro.signal.ui.theme.InverseSurface
import com.solritro.signal.ui.theme.ItutTheme
import com.solritro.signal.ui.theme.Primary
import com.solritro.signal.ui.theme.PrimaryContainer
import com.solritro.signal.ui.theme.SurfaceContainerHigh
import com.solritro.signal.ui.theme.Tertiary
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * One-to-one voice or video call. The caller sends the offer as soon as the call screen opens; the
 * callee answers it after accepting. Offer, answer and ICE candidates travel as call signals and
 * come back through call/status.php, which is polled every second along with the call's status.
 */
@AndroidEntryPoint
class CallActivity : Hilt_CallActivity() {

    /**
     * Used from coroutines on the IO scope for signals, status polls, answers, rejections and
     * ending the call.
     */
    @Inject lateinit var callRepository: CallRepository

    companion object {
        private const val TAG = "CallActivity"

        /**
         * Set in onCreate. It is cleared only when it still points at this instance, so an older
         * screen closing cannot wipe a newer one's registration.
         */
        @Volatile
        private var current: CallActivity? = null

        /** True while a call screen is open. */
        fun isActive(): Boolean = current != null

        /**
         * Stops the camera and frees the call's WebRTC objects. Blocks while capture stops, so it
         * runs off the main thread.
         */
        fun releaseCallResources(
            capturer: CameraVideoCapturer?,
            videoTrack: VideoTrack?,
            audioTrack: AudioTrack?,
            surfaceTextureHelper: SurfaceTextureHelper?,
            peerConnection: PeerConnection?,
            factory: PeerConnectionFactory?,
            eglBase: EglBase?
        ) {
            // stopCapture blocks until capture ends; an interrupt is swallowed so the remaining
            // objects are still freed. The factory is disposed after the connection and tracks it
            // made, and the EGL base is released last.
            try { capturer?.stopCapture() } catch (_: InterruptedException) {}
            capturer?.dispose()
            peerConnection?.dispose()
            videoTrack?.dispose()
            audioTrack?.dispose()
            surfaceTextureHelper?.dispose()
            factory?.dispose()
            eglBase?.release()
        }
    }

    /**
     * Written on the main thread by setupPeerConnection and releaseMedia, and read from IO
     * coroutines in applySignals and addRemoteCandidate, hence volatile.
     */
    @Volatile
    var peerConnection: PeerConnection? = null
    /**
     * With a SupervisorJob, a failing child does not cancel the scope's other coroutines.
     * onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Empty means no call to show; onCreate finishes straight away in that case.
     */
    var callId: String = ""
    /**
     * Only the value "video" is ever tested, so any other value behaves as a voice call.
     */
    var callType: String = "voice"
    /**
     * Read under the queuedRemoteCandidates lock in addRemoteCandidate, and reset to false when a
     * waiting call replaces the current one.
     */
    @Volatile
    var remoteDescriptionSet = false
    /**
     * Remote candidates that arrive before remoteDescriptionSet. The list also serves as the lock
     * for that check.
     */
    val queuedRemoteCandidates: MutableList<IceCandidate> = mutableListOf()

    /**
     * These are Compose state, so the screen redraws when readExtras overwrites them for a waiting
     * call; isIncoming is plain because only onCreate reads it.
     */
    private var callerName by mutableStateOf("")
    private var callerImage by mutableStateOf("")
    private var isIncoming = false
    private var urgent by mutableStateOf(false)
    private var callWaiting by mutableStateOf(false)

    /**
     * One of "calling", "ringing", "connecting", "active" or "ended"; statusText, handleStatus and
     * CallScreen all branch on these exact strings.
     */
    private val callState = mutableStateOf("calling")
    /**
     * Whole seconds since the call became active, written by the duration timer and shown through
     * formatDuration.
     */
    private val callDuration = mutableLongStateOf(0L)
    private val isMuted = mutableStateOf(false)
    private val isSpeakerOn = mutableStateOf(false)
    private val isCameraOn = mutableStateOf(true)
    /**
     * Setting either track makes CallScreen show a renderer for it, and releaseMedia clears both,
     * which removes the renderers.
     */
    private val localVideo = mutableStateOf<VideoTrack?>(null)
    private val remoteVideo = mutableStateOf<VideoTrack?>(null)
    /**
     * The intent of a second incoming call; while non-null the banner offering answer or reject is
     * shown.
     */
    private val waitingCall = mutableStateOf<Intent?>(null)

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Exists only for video calls, so the background menu and picker do nothing on a voice call or
     * after release.
     */
    private var blurProcessor: BackgroundBlurProcessor? = null

    private var pollJob: Job? = null
    private var durationJob: Job? = null
    /**
     * Keys of the form "type|data" for every signal taken so far; guarded by the pendingSignals
     * lock, and cleared only when a waiting call is taken.
     */
    private val seenSignals = HashSet<String>()
    /**
     * Signals received but not yet given to a peer connection.
     */
    private val pendingSignals = mutableListOf<CallSignal>()
    /**
     * Set by the end and reject paths, so onDestroy does not end a call that was already ended or
     * rejected.
     */
    private var finished = false
    /**
     * Action saved while the permission dialog is up; it runs on the result whether or not
     * anything was granted.
     */
    private var afterPermissions: (() -> Unit)? = null

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Cleared after running, so a later permission result cannot start the same action
            // again.
            afterPermissions?.invoke()
            afterPermissions = null
        }

    private val backgroundPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@registerForActivityResult
            // The image is decoded on the IO scope; a failed open or decode leaves the current
            // background mode as it was.
            scope.launch {
                val bitmap = try {
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                } catch (_: Exception) { null } ?: return@launch
                blurProcessor?.setBackgroundImage(bitmap)
                blurProcessor?.mode = BackgroundBlurProcessor.Mode.IMAGE
            }
        }

    private val peerObserver = object : PeerConnection.Observer {
        // The three JSON fields written here are exactly the ones addRemoteCandidate parses on the
        // other side.
        override fun onIceCandidate(candidate: IceCandidate) {
            val data = JSONObject()
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp)
                .toString()
            // The id is captured now, so the candidate goes out under the call it was gathered
            // for, even if callId changes before the coroutine runs.
            val id = callId
            scope.launch { callRepository.sendSignal(id, "ice", data) }
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            remoteLog("ICE state: $newState")
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            // Audio tracks are ignored here; only a remote video track updates the screen.
            val track = receiver.track() as? VideoTrack ?: return
            // The observer is called on a WebRTC thread, so the Compose state is set from the UI
            // thread instead.
            runOnUiThread { remoteVideo.value = track }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the empty-id check, so even a screen that finishes at once counts as
        // active until it is destroyed.
        current = this
        // On API 27 and later the call screen shows over the lock screen and turns the display on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Keeps the display from timing out while the screen is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        readExtras(intent)
        if (callId.isEmpty()) {
            finish()
            return
        }
        setContent { ItutTheme { CallScreen() } }

        when {
            // Outgoing: permissions first, then the offer is sent and polling starts. An
            // auto-accepted incoming call is answered at once. Any other incoming call rings and
            // polls, so a caller who hangs up ends it as missed.
            !isIncoming -> {
                callState.value = "calling"
                withPermissions { startOutgoing() }
            }
            intent.getBooleanExtra("auto_accept", false) -> answerCall()
            else -> {
                callState.value = "ringing"
                startPolling()
            }
        }
    }

    /** A second incoming call while this one is on (call waiting) shows as a banner. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents with no call id, the same id, or arriving after the call ended are ignored.
        val id = intent.getStringExtra("call_id") ?: return
        if (id == callId || finished) return
        // Only an incoming intent that also carries the call_waiting flag shows the banner; any
        // other intent is dropped.
        if (intent.getBooleanExtra("is_incoming", false) && intent.getBooleanExtra("call_waiting", false)) {
            waitingCall.value = intent
        }
    }

    override fun onDestroy() {
        // A configuration change destroys the screen without ending the call on the server.
        if (!finished && !isChangingConfigurations) endAndFinish()
        if (current === this) current = null
        // Stops the status loop and pending requests; the end request is not affected because it
        // uses its own scope.
        scope.cancel()
        super.onDestroy()
    }

    private fun readExtras(intent: Intent) {
        // A missing extra falls back to an empty string, or to false for the flags, so none of
        // these fields is ever null.
        callId = intent.getStringExtra("call_id") ?: ""
        callType = intent.getStringExtra("call_type") ?: "voice"
        callerName = intent.getStringExtra("caller_name") ?: ""
        callerImage = intent.getStringExtra("caller_image") ?: ""
        isIncoming = intent.getBooleanExtra("is_incoming", false)
        urgent = intent.getBooleanExtra("urgent", false)
        callWaiting = intent.getBooleanExtra("call_waiting", false)
    }

    /** Call diagnostics, tagged with the call id, posted to call/app_log.php for remote debugging (failures swallowed). */
    fun remoteLog(msg: String) {
        Log.d(TAG, "[$callId] $msg")
        val body = JSONObject().put("callId", callId).put("msg", msg).toString()
        Thread {
            try {
                OkHttpClient().newCall(Request.Builder().url("${ApiClient.BASE_URL}call/app_log.php")
                    .post(body.toRequestBody("application/json".toMediaTypeOrNull())).build()).execute().close()
            } catch (_: Exception) {}
        }.start()
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for the microphone (and camera for video) first; the call goes on whatever the answer. */
    private fun withPermissions(action: () -> Unit) {
        // The microphone is always listed, and the camera only for video; then the ones already
        // granted are dropped. For a video call with only the microphone granted, the request is
        // just the camera.
        val needed = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (callType == "video") Manifest.permission.CAMERA else null
        ).filterNot { hasPermission(it) }
        // With nothing to ask for, the action runs at once instead of waiting on the launcher.
        if (needed.isEmpty()) {
            action()
        } else {
            afterPermissions = action
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    private fun setupPeerConnection() {
        // The library is initialised each time a connection is set up, including after a waiting
        // call is taken.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
        )
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        factory = f
        // If no connection is created, peerConnection stays null, so received signals stay in
        // pendingSignals.
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), peerObserver) ?: return
        // Audio is added for every call type; video is added only below, on the same stream id.
        audioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())).also {
            pc.addTrack(it, listOf("stream0"))
        }
        if (callType == "video") {
            val egl = EglBase.create()
            eglBase = egl
            // The argument false marks this as a camera source rather than a screencast.
            val source = f.createVideoSource(false)
            val processor = BackgroundBlurProcessor(applicationContext)
            // Every captured frame passes through the blur processor before it reaches the track,
            // so its mode can change during the call.
            source.setVideoProcessor(processor)
            blurProcessor = processor
            val enumerator = Camera2Enumerator(this)
            // The front camera is preferred; otherwise the first listed camera is used, and there
            // is none on a device with no cameras.
            val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            // With no camera or no permission, no capturer is made, but the video track is still
            // created and added, so the call keeps its video line with no frames.
            if (camera != null && hasPermission(Manifest.permission.CAMERA)) {
                val helper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
                val cam = enumerator.createCapturer(camera, null)
                cam.initialize(helper, applicationContext, source.capturerObserver)
                // Captures 640x480 at 30 frames per second.
                cam.startCapture(640, 480, 30)
                surfaceTextureHelper = helper
                capturer = cam
            }
            videoTrack = f.createVideoTrack("video0", source).also {
                pc.addTrack(it, listOf("stream0"))
                localVideo.value = it
            }
        }
        // Published only after the tracks are added, because applySignals on the IO threads starts
        // using the connection once it sees it.
        peerConnection = pc

        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            // Sets the communication audio mode, with the speaker on for video and off for voice.
            // The toggle state is read back from the manager.
            mode = AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = callType == "video"
            isSpeakerOn.value = isSpeakerphoneOn
        }
    }

    private fun startOutgoing() {
        setupPeerConnection()
        val constraints = MediaConstraints()
        // The caller asks for audio always, and for video only on a video call.
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (callType == "video") "true" else "false")
        )
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(offer: SessionDescription?) {
                if (offer == null) return
                // The local description is set before the offer is posted, and the id is captured
                // for the coroutine as in the candidate path.
                peerConnection?.setLocalDescription(LocalDescriptionObserver(this@CallActivity), offer)
                val id = callId
                scope.launch {
                    callRepository.sendSignal(id, "offer", offer.description)
                    remoteLog("Offer sent")
                }
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(e: String?) { remoteLog("Offer FAIL: $e") }
            override fun onSetFailure(e: String?) {}
        }, constraints)
        // Polling starts without waiting for the offer, which is created asynchronously.
        startPolling()
    }

    private fun startPolling() {
        // Any earlier loop is cancelled first, so only one loop polls.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                // A null status is skipped and asked for again a second later; the loop stops only
                // when cancelled.
                callRepository.getCallStatus(callId)?.let { handleStatus(it) }
                delay(1000)
            }
        }
    }

    private suspend fun handleStatus(status: CallStatusResponse) {
        // Signals seen before are skipped, so it makes no difference whether the server hands
        // each one out once or lists them all every time.
        synchronized(pendingSignals) {
            for (signal in status.signals) {
                // The key is type plus data, so the same ICE candidate listed twice is queued
                // once, while two different candidates both pass.
                if (seenSignals.add("${signal.signalType}|${signal.signalData}")) pendingSignals.add(signal)
            }
        }
        // Runs on every poll, even with no new signals, so signals held back while there was no
        // connection go out once one exists.
        applySignals()
        val serverState = status.call?.status ?: return
        // Moves to the main thread because callState, the timer and the end paths touch the screen
        // and the activity.
        withContext(Dispatchers.Main) {
            when (serverState) {
                "ringing" -> {}
                "active", "answered" -> if (callState.value == "calling") {
                    callState.value = "active"
                    startDurationTimer()
                }
                // ended, rejected, missed...
                else -> when (callState.value) {
                    "calling" -> endUnansweredOutgoingCall()
                    "ringing" -> endMissedIncomingCall()
                    else -> endAndFinish()
                }
            }
        }
    }

    /** Applies received signals once a peer connection exists; until then they wait. */
    private fun applySignals() {
        // Without a connection the method returns without taking anything, so the signals stay
        // queued for the next call.
        val pc = peerConnection ?: return
        // The batch is taken and cleared under the lock, so each signal is applied once even when
        // the poll loop and answerCall run this at the same time.
        val batch = synchronized(pendingSignals) { pendingSignals.toList().also { pendingSignals.clear() } }
        for (signal in batch) {
            // Signal types other than offer, answer and ice are dropped without effect.
            when (signal.signalType) {
                "offer" -> pc.setRemoteDescription(
                    OfferSetObserver(this), SessionDescription(SessionDescription.Type.OFFER, signal.signalData)
                )
                "answer" -> pc.setRemoteDescription(
                    AnswerSetObserver(this), SessionDescription(SessionDescription.Type.ANSWER, signal.signalData)
                )
                "ice" -> addRemoteCandidate(signal.signalData)
            }
        }
    }

    private fun addRemoteCandidate(data: String) {
        // A malformed candidate is logged and dropped. Its key is already in seenSignals, so it is
        // not taken again.
        val candidate = try {
            val json = JSONObject(data)
            IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"))
        } catch (e: Exception) {
            remoteLog("Bad ICE signal: ${e.message}")
            return
        }
        // Checked under the lock the set observers drain with, so no candidate is left behind.
        synchronized(queuedRemoteCandidates) {
            if (remoteDescriptionSet) peerConnection?.addIceCandidate(candidate)
            else queuedRemoteCandidates.add(candidate)
        }
    }

    /**
     * The state shows connecting and the ringing is stopped. After permissions, the connection is
     * built and the server is told the call is answered. If the server refuses, the call ends.
     */
    private fun answerCall() {
        callState.value = "connecting"
        stopCallService()
        withPermissions {
            setupPeerConnection()
            val id = callId
            scope.launch {
                if (!callRepository.answerCall(id, true)) {
                    withContext(Dispatchers.Main) { endAndFinish() }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    callState.value = "active"
                    startDurationTimer()
                }
                // Runs after the answer is accepted, to apply an offer that arrived while the
                // phone was ringing.
                applySignals()
            }
            // The ringing path already polls, so only an auto-accepted call starts the loop here.
            if (pollJob == null) startPolling()
        }
    }

    private fun rejectCall() {
        // Set first, so onDestroy does not also end the call. The screen closes only after the
        // server replies.
        finished = true
        stopCallService()
        val id = callId
        scope.launch {
            callRepository.answerCall(id, false)
            withContext(Dispatchers.Main) { finish() }
        }
    }

    private fun rejectWithMessage(message: String) {
        finished = true
        stopCallService()
        val id = callId
        scope.launch {
            callRepository.rejectWithMessage(id, message)
            withContext(Dispatchers.Main) { finish() }
        }
    }

    /** Ends the call on the server, frees the media and closes the screen. */
    fun endAndFinish() {
        // Returns at once if already finished, so repeated taps or a server end after a local end
        // do nothing more.
        if (finished) return
        finished = true
        callState.value = "ended"
        val id = callId
        // Not the activity's scope: the request must outlive the screen.
        CoroutineScope(Dispatchers.IO).launch { callRepository.endCall(id) }
        // The ringing service is stopped and media freed before finish, and current is cleared
        // only if it still points here.
        stopCallService()
        releaseMedia()
        if (current === this) current = null
        finish()
    }

    /**
     * Polling and the timer stop first, then the connection is closed on the main thread.
     */
    private fun releaseMedia() {
        pollJob?.cancel()
        pollJob = null
        durationJob?.cancel()
        durationJob = null
        val pc = peerConnection
        peerConnection = null
        pc?.close()
        val cap = capturer
        val vt = videoTrack
        val at = audioTrack
        val helper = surfaceTextureHelper
        val f = factory
        val egl = eglBase
        // Every field is nulled before the release thread starts, so no other code can use an
        // object that is about to be disposed.
        capturer = null
        videoTrack = null
        audioTrack = null
        surfaceTextureHelper = null
        factory = null
        eglBase = null
        blurProcessor = null
        localVideo.value = null
        remoteVideo.value = null
        // The dedicated runnable is used only when all seven objects exist, as on a video call
        // with a camera; otherwise the nullable helper frees whatever is there.
        val release = if (cap != null && vt != null && at != null && helper != null && pc != null && f != null && egl != null) {
            ReleaseCallResourcesRunnable(cap, vt, at, helper, pc, f, egl)
        } else {
            Runnable { releaseCallResources(cap, vt, at, helper, pc, f, egl) }
        }
        // Runs on its own thread because stopping capture blocks.
        Thread(release, "CallRelease").start()

        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            // Puts the speaker and the audio mode back to normal for other apps.
            isSpeakerphoneOn = false
            mode = AudioManager.MODE_NORMAL
        }
    }

    /** Stops the ringing notification if it belongs to this call. */
    private fun stopCallService() {
        // Another call's ringing service is left alone; only the one showing this call id is
        // stopped.
        if (CallService.currentCallId != callId) return
        try {
            startService(Intent(this, CallService::class.java).apply { action = CallService.ACTION_STOP })
        } catch (e: Exception) {
            remoteLog("Stop CallService failed: ${e.message}")
        }
    }

    private fun startDurationTimer() {
        // Starts at most once per call; releaseMedia nulls the job so a waiting call taken later
        // gets a new timer.
        if (durationJob != null) return
        // elapsedRealtime is monotonic, so changing the wall clock during the call does not change
        // the count. After 125 seconds the screen shows "2:05".
        val start = SystemClock.elapsedRealtime()
        // The lifecycle scope runs on the main thread and is cancelled with the activity.
        durationJob = lifecycleScope.launch {
            while (true) {
                callDuration.longValue = (SystemClock.elapsedRealtime() - start) / 1000
                delay(1000)
            }
        }
    }

    /** Ends the current call and takes the waiting one. */
    private fun answerWaitingCall(next: Intent) {
        // The old call is ended on the server in its own scope and its media freed. The signal
        // bookkeeping is then reset, so the new call's signals are not skipped as already seen.
        waitingCall.value = null
        val oldId = callId
        CoroutineScope(Dispatchers.IO).launch { callRepository.endCall(oldId) }
        releaseMedia()
        remoteDescriptionSet = false
        synchronized(queuedRemoteCandidates) { queuedRemoteCandidates.clear() }
        synchronized(pendingSignals) {
            seenSignals.clear()
            pendingSignals.clear()
        }
        callDuration.longValue = 0L
        isMuted.value = false
        isCameraOn.value = true
        // The new intent replaces id, type, name and flags, and answerCall takes it from there.
        readExtras(next)
        answerCall()
    }

    private fun rejectWaitingCall(next: Intent) {
        waitingCall.value = null
        // The current call goes on. Only the waiting call is turned down, and its ringing service
        // is stopped if it is the one showing.
        val id = next.getStringExtra("call_id") ?: return
        if (CallService.currentCallId == id) {
            startService(Intent(this, CallService::class.java).apply { action = CallService.ACTION_STOP })
        }
        scope.launch { callRepository.answerCall(id, false) }
    }

    private fun toggleMute() {
        // The flag flips even without an audio track; the track is enabled whenever the call is
        // not muted.
        isMuted.value = !isMuted.value
        audioTrack?.setEnabled(!isMuted.value)
    }

    @Suppress("DEPRECATION")
    private fun toggleSpeaker() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // The state is read back from the audio manager, so the button shows what the device
        // actually did.
        audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
        isSpeakerOn.value = audioManager.isSpeakerphoneOn
    }

    private fun toggleCamera() {
        isCameraOn.value = !isCameraOn.value
        // Disabling the track stops frames from being sent without stopping the camera.
        videoTrack?.setEnabled(isCameraOn.value)
    }

    /**
     * Only "active" shows the running duration; any state not listed, such as "ended", falls to
     * the last text.
     */
    private fun statusText(state: String): String = when (state) {
        "calling" -> if (callWaiting) "ממתין – הנמען בשיחה אחרת" else "מחייג..."
        "ringing" -> if (callType == "video") "שיחת וידאו נכנסת" else "שיחה נכנסת"
        "connecting" -> "מתחבר..."
        "active" -> formatDuration(callDuration.longValue)
        else -> "השיחה הסתיימה"
    }

    /**
     * Reads the call state, both tracks and the EGL base directly, so any change to these states
     * redraws the screen.
     */
    @Composable
    private fun CallScreen() {
        val isVideoCall = callType == "video"
        val showControls = remember { mutableStateOf(true) }
        val controlsTrigger = remember { mutableIntStateOf(0) }
        val swapped = remember { mutableStateOf(false) }
        val pipOffset = remember { mutableStateOf(Offset.Zero) }
        val pipScale = remember { mutableFloatStateOf(1f) }
        var showRejectDialog by remember { mutableStateOf(false) }
        var showBackgroundMenu by remember { mutableStateOf(false) }
        val state = callState.value
        val local = localVideo.value
        val remote = remoteVideo.value
        val egl = eglBase

        // Keyed on the tap counter, the call state and the remote track, so each tap or change
        // restarts hideControlsWhenIdle.
        LaunchedEffect(controlsTrigger.intValue, state, remote) {
            hideControlsWhenIdle(isVideoCall, showControls, callState, remoteVideo)
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(InverseSurface, Color.Black)))
        ) {
            // When not swapped, the remote track fills the screen, or the local one until remote
            // video arrives. Before then the picture-in-picture track is null and none is drawn.
            val mainTrack = if (swapped.value) local else remote ?: local
            val pipTrack = if (mainTrack === local) remote else local
            if (isVideoCall && egl != null && mainTrack != null) {
                // Only the local camera is mirrored. This renderer is not an overlay, so the
                // picture-in-picture surface can sit above it.
                CallVideoView(mainTrack, egl, mirror = mainTrack === local, overlay = false, modifier = Modifier.fillMaxSize())
                // A transparent layer over the video takes the taps that show or hide the
                // controls.
                Box(Modifier.fillMaxSize().pointerInput(Unit) { toggleControlsOnTap(showControls, controlsTrigger) })
            }
            if (isVideoCall && egl != null && pipTrack != null) {
                val density = LocalDensity.current
                val configuration = LocalConfiguration.current
                // Screen and picture-in-picture sizes are converted to pixels here and handed to
                // dragPip.
                val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
                val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
                val pipWidthPx = with(density) { 110.dp.toPx() }
                val pipHeightPx = with(density) { 150.dp.toPx() }
                Box(
                    Modifier
                        .align(AbsoluteAlignment.TopRight)
                        .absolutePadding(top = 48.dp, right = 16.dp)
                        .absoluteOffset { IntOffset(-pipOffset.value.x.roundToInt(), pipOffset.value.y.roundToInt()) }
                        .size(110.dp, 150.dp)
                        .graphicsLayer {
                            scaleX = pipScale.floatValue
                            scaleY = pipScale.floatValue
                        }
                        .clip(RoundedCornerShape(12.dp))
                ) {
                    // The overlay flag puts this renderer's surface above the full-screen one.
                    CallVideoView(pipTrack, egl, mirror = pipTrack === local, overlay = true, modifier = Modifier.fillMaxSize())
                    // Drag, zoom and tap handlers share one transparent box laid over the small
                    // video.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) { dragPip(screenWidthPx, pipWidthPx, pipHeightPx, screenHeightPx, pipOffset) }
                            .pointerInput(Unit) { zoomPip(pipScale) }
                            .pointerInput(Unit) { swapVideosOnTap(swapped, pipOffset, pipScale) }
                    )
                }
            }

            // The large name block shows on voice calls and until remote video arrives; after that
            // a smaller header shows only while the controls do.
            if (!isVideoCall || remote == null) {
                Column(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(top = 96.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The avatar is shown only when there is no local video, as on a voice call.
                    if (local == null) {
                        CallAvatar(callerImage, callerName, 120.dp)
                        Spacer(Modifier.height(16.dp))
                    }
                    Text(callerName, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(statusText(state), color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp)
                    if (urgent) {
                        Spacer(Modifier.height(8.dp))
                        Text("שיחה דחופה", color = Error, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else if (showControls.value) {
                Column(
                    Modifier.align(Alignment.TopCenter).padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(callerName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(statusText(state), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                }
            }

            // While ringing, only reject, reject with a message and answer are offered; in every
            // other state the call controls appear.
            if (state == "ringing") {
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 64.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CallButton(Icons.Default.CallEnd, "דחה", Error, 72) { rejectCall() }
                    CallButton(Icons.AutoMirrored.Filled.Message, "דחה עם הודעה", Color.White.copy(alpha = 0.2f)) {
                        showRejectDialog = true
                    }
                    CallButton(if (isVideoCall) Icons.Default.Videocam else Icons.Default.Call, "ענה", Tertiary, 72) {
                        answerCall()
                    }
                }
            } else if (showControls.value || !isVideoCall || remote == null) {
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CallButton(
                            if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic,
                            if (isMuted.value) "בטל השתקה" else "השתק",
                            if (isMuted.value) Primary else Color.White.copy(alpha = 0.2f)
                        ) { toggleMute() }
                        CallButton(
                            if (isSpeakerOn.value) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                            "רמקול",
                            if (isSpeakerOn.value) Primary else Color.White.copy(alpha = 0.2f)
                        ) { toggleSpeaker() }
                        if (isVideoCall) {
                            CallButton(
                                if (isCameraOn.value) Icons.Default.Videocam else Icons.Default.VideocamOff,
                                if (isCameraOn.value) "כבה מצלמה" else "הפעל מצלמה",
                                if (isCameraOn.value) Color.White.copy(alpha = 0.2f) else Primary
                            ) { toggleCamera() }
                            CallButton(Icons.Default.Cameraswitch, "החלף מצלמה", Color.White.copy(alpha = 0.2f)) {
                                // With no capturer, as on a voice call or without a camera, the
                                // switch does nothing.
                                capturer?.switchCamera(null)
                            }
                            Box {
                                CallButton(Icons.Default.BlurOn, "רקע", Color.White.copy(alpha = 0.2f)) {
                                    showBackgroundMenu = true
                                }
                                DropdownMenu(expanded = showBackgroundMenu, onDismissRequest = { showBackgroundMenu = false }) {
                                    DropdownMenuItem(text = { Text("ללא רקע") }, onClick = {
                                        showBackgroundMenu = false
                                        blurProcessor?.mode = BackgroundBlurProcessor.Mode.OFF
                                    })
                                    DropdownMenuItem(text = { Text("טשטוש רקע") }, onClick = {
                                        showBackgroundMenu = false
                                        blurProcessor?.mode = BackgroundBlurProcessor.Mode.BLUR
                                    })
                                    // The image choice only opens the picker; the mode changes to
                                    // IMAGE once a picture has been decoded.
                                    DropdownMenuItem(text = { Text("תמונת רקע") }, onClick = {
                                        showBackgroundMenu = false
                                        backgroundPicker.launch("image/*")
                                    })
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    CallButton(Icons.Default.CallEnd, "סיום שיחה", Error, 72) { endAndFinish() }
                }
            }

            // Drawn last inside the box, so the waiting-call banner sits on top of the video and
            // the header.
            waitingCall.value?.let { next ->
                Surface(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = SurfaceContainerHigh
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            next.getStringExtra("caller_name") ?: "שיחה ממתינה",
                            Modifier.weight(1f),
                            fontWeight = FontWeight.Bold
                        )
                        CallButton(Icons.Default.CallEnd, "דחה שיחה ממתינה", Error, 44) { rejectWaitingCall(next) }
                        Spacer(Modifier.width(8.dp))
                        CallButton(Icons.Default.Call, "ענה לשיחה ממתינה", Tertiary, 44) { answerWaitingCall(next) }
                    }
                }
            }
        }

        if (showRejectDialog) {
            // Remembered inside the dialog branch, so the typed text is lost when the dialog
            // closes and starts empty next time.
            var customMessage by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showRejectDialog = false },
                title = { Text("דחה עם הודעה") },
                text = {
                    Column {
                        listOf("אני לא יכול לדבר עכשיו", "אחזור אליך בקרוב", "אני בדרך", "שלח לי הודעה").forEach { message ->
                            TextButton(onClick = {
                                showRejectDialog = false
                                rejectWithMessage(message)
                            }) { Text(message) }
                        }
                        OutlinedTextField(
                            value = customMessage,
                            onValueChange = { customMessage = it },
                            placeholder = { Text("הודעה אחרת...") }
                        )
                    }
                },
                confirmButton = {
                    TextButton(enabled = customMessage.isNotBlank(), onClick = {
                        showRejectDialog = false
                        rejectWithMessage(customMessage.trim())
                    }) { Text("שלח") }
                },
                dismissButton = {
                    TextButton(onClick = { showRejectDialog = false }) { Text("ביטול") }
                }
            )
        }
    }
}

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatDuration(seconds: Long): String {
    // For 3725 seconds, h is 1, m is 2 and s is 5, giving "1:02:05"; for 65 seconds it gives
    // "1:05".
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Round call button; the label is the icon's content description. */
@Composable
internal fun CallButton(icon: ImageVector, label: String, background: Color, size: Int = 52, onClick: () -> Unit) {
    // size is in dp; the whole circle is the click target, not just the icon.
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        BtnIcon(size, icon, label, Color.White)
    }
}

@Composable
internal fun CallAvatar(imageUrl: String, name: String, size: Dp) {
    // An empty URL shows a placeholder circle with a person icon at half the avatar size.
    if (imageUrl.isNotEmpty()) {
        AsyncImage(
            model = imageUrl,
            contentDescription = name,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            Modifier.size(size).clip(CircleShape).background(PrimaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Person, contentDescription = name, tint = Color.White, modifier = Modifier.size(size / 2))
        }
    }
}

/** Shows a track in a SurfaceViewRenderer; the renderer leaves the track when it leaves the screen. */
@Composable
internal fun CallVideoView(track: VideoTrack, eglBase: EglBase, mirror: Boolean, overlay: Boolean, modifier: Modifier) {
    // Keyed on the track, so a new track builds a new renderer, and the old one is removed from
    // its track and released in onRelease.
    key(track) {
        AndroidView(
            factory = { context ->
                SurfaceViewRenderer(context).apply {
                    // The renderer shares the call's EGL context; mirror and overlay are applied
                    // only when it is created.
                    init(eglBase.eglBaseContext, null)
                    setMirror(mirror)
                    if (overlay) setZOrderMediaOverlay(true)
                    track.addSink(this)
                }
            },
            modifier = modifier,
            onRelease = {
                track.removeSink(it)
                it.release()
            }
        )
    }
}
