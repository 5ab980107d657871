package com.solritro.signal.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.solritro.signal.data.model.Friend
import com.solritro.signal.data.remote.ConferenceParticipant
import com.solritro.signal.data.remote.ConferenceStatusResponse
import com.solritro.signal.data.repository.AuthRepository
import com.solritro.signal.data.repository.FriendsRepository
import com.solritro.signal.ui.theme.Error
import com.solritro.signal.ui.theme.InverseSurface
import com.solritro.signal.ui.theme.ItutTheme
import com.solritro.signal.ui.theme.Primary
import com.solritro.signal.ui.theme.Tertiary
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import org.webrtc.VideoTrack

/**
 * Group voice or video call as a mesh: one peer connection per other participant. Whoever joins
 * sends an offer to each participant already joined; signals go to one participant at a time
 * through conference/signal.php and come back, with who sent them, from conference/status.php.
 */
@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity() {

    @Inject lateinit var conferenceRepository: ConferenceRepository
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var friendsRepository: FriendsRepository

    companion object {
        private const val TAG = "ConferenceActivity"

        @Volatile
        private var current: ConferenceActivity? = null

        /** True while a conference screen is open. */
        fun isActive(): Boolean = current != null
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var conferenceId = ""
    private var callType = "voice"
    private var creatorName = ""
    private var creatorImage = ""
    @Volatile
    private var myUserId: String? = null

    private val state = mutableStateOf("active")
    private val participants = mutableStateOf<List<ConferenceParticipant>>(emptyList())
    private val remoteVideos = mutableStateMapOf<String, VideoTrack>()
    private val localVideo = mutableStateOf<VideoTrack?>(null)
    private val isMuted = mutableStateOf(false)
    private val isCameraOn = mutableStateOf(true)
    private val inviteFriends = mutableStateOf<List<Friend>?>(null)

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private val peers = ConcurrentHashMap<String, Peer>()
    private val seenSignals = HashSet<String>()
    private var pollJob: Job? = null
    private var finished = false
    private var released = false
    private var afterPermissions: (() -> Unit)? = null

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            afterPermissions?.invoke()
            afterPermissions = null
        }

    /** The connection to one other participant, with the ICE candidates that came before its remote description. */
    private inner class Peer(val userId: String, factory: PeerConnectionFactory) : PeerConnection.Observer {
        val pc: PeerConnection? = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)
        @Volatile
        private var remoteSet = false
        private val queued = mutableListOf<IceCandidate>()

        init {
            audioTrack?.let { pc?.addTrack(it, listOf("stream0")) }
            videoTrack?.let { pc?.addTrack(it, listOf("stream0")) }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            send(
                "ice",
                JSONObject()
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp)
                    .toString()
            )
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            Log.d(TAG, "[$userId] ICE state: $newState")
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            val track = receiver.track() as? VideoTrack ?: return
            runOnUiThread { remoteVideos[userId] = track }
        }

        fun offer() {
            pc?.createOffer(DescriptionObserver(userId, "offer", onCreated = { sendLocal(it, "offer") }), mediaConstraints())
        }

        fun onOffer(sdp: String) {
            pc?.setRemoteDescription(DescriptionObserver(userId, "remote offer", onSet = {
                drainQueued()
                pc?.createAnswer(DescriptionObserver(userId, "answer", onCreated = { sendLocal(it, "answer") }), mediaConstraints())
            }), SessionDescription(SessionDescription.Type.OFFER, sdp))
        }

        fun onAnswer(sdp: String) {
            pc?.setRemoteDescription(
                DescriptionObserver(userId, "remote answer", onSet = { drainQueued() }),
                SessionDescription(SessionDescription.Type.ANSWER, sdp)
            )
        }

        fun onIce(data: String) {
            val candidate = try {
                val json = JSONObject(data)
                IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"))
            } catch (e: Exception) {
                Log.w(TAG, "[$userId] Bad ICE signal: ${e.message}")
                return
            }
            synchronized(queued) {
                if (remoteSet) pc?.addIceCandidate(candidate) else queued.add(candidate)
            }
        }

        private fun drainQueued() {
            synchronized(queued) {
                remoteSet = true
                queued.forEach { pc?.addIceCandidate(it) }
                queued.clear()
            }
        }

        private fun sendLocal(description: SessionDescription, type: String) {
            pc?.setLocalDescription(DescriptionObserver(userId, "local $type"), description)
            send(type, description.description)
        }

        private fun send(type: String, data: String) {
            val id = conferenceId
            scope.launch { conferenceRepository.sendSignal(id, userId, type, data) }
        }
    }

    /** Hands a created description on, or runs [onSet] after a set; failures go to the log. */
    private class DescriptionObserver(
        private val userId: String,
        private val what: String,
        private val onCreated: (SessionDescription) -> Unit = {},
        private val onSet: () -> Unit = {}
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) {
            if (description != null) onCreated(description)
        }
        override fun onSetSuccess() { onSet() }
        override fun onCreateFailure(e: String?) { Log.w(TAG, "[$userId] $what create FAIL: $e") }
        override fun onSetFailure(e: String?) { Log.w(TAG, "[$userId] $what set FAIL: $e") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        conferenceId = intent.getStringExtra("conference_id") ?: ""
        callType = intent.getStringExtra("call_type") ?: "voice"
        creatorName = intent.getStringExtra("creator_name") ?: ""
        creatorImage = intent.getStringExtra("creator_image") ?: ""
        if (conferenceId.isEmpty()) {
            finish()
            return
        }
        setContent { ItutTheme { ConferenceScreen() } }

        if (intent.getBooleanExtra("is_incoming", false)) {
            state.value = "ringing"
            startPolling()
        } else {
            // The creator is in the conference from the start; the others' offers come to it.
            withPermissions {
                setupMedia()
                startPolling()
            }
        }
    }

    override fun onDestroy() {
        if (!finished && !isChangingConfigurations) {
            if (state.value == "ringing") reject() else leave()
        }
        if (current === this) current = null
        scope.cancel()
        super.onDestroy()
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun withPermissions(action: () -> Unit) {
        val needed = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (callType == "video") Manifest.permission.CAMERA else null
        ).filterNot { hasPermission(it) }
        if (needed.isEmpty()) {
            action()
        } else {
            afterPermissions = action
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    private fun mediaConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (callType == "video") "true" else "false"))
    }

    private fun setupMedia() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
        )
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        audioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints()))
        if (callType == "video") {
            val egl = EglBase.create()
            eglBase = egl
            val source = f.createVideoSource(false)
            val enumerator = Camera2Enumerator(this)
            val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            if (camera != null && hasPermission(Manifest.permission.CAMERA)) {
                val helper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
                val cam = enumerator.createCapturer(camera, null)
                cam.initialize(helper, applicationContext, source.capturerObserver)
                cam.startCapture(640, 480, 30)
                surfaceTextureHelper = helper
                capturer = cam
            }
            videoTrack = f.createVideoTrack("video0", source).also { localVideo.value = it }
        }
        factory = f

        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            mode = AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = true
        }
    }

    private fun peerFor(userId: String): Peer? {
        val f = factory ?: return null
        return peers.computeIfAbsent(userId) { Peer(it, f) }
    }

    private fun startPolling() {
        if (pollJob != null) return
        pollJob = scope.launch {
            if (myUserId == null) myUserId = authRepository.getUserId()
            while (true) {
                conferenceRepository.getStatus(conferenceId)?.let { handleStatus(it) }
                delay(1000)
            }
        }
    }

    private suspend fun handleStatus(status: ConferenceStatusResponse) {
        if (status.conference?.status == "ended") {
            withContext(Dispatchers.Main) { endConference() }
            return
        }
        withContext(Dispatchers.Main) { participants.value = status.participants }
        for (participant in status.participants) {
            if (participant.status == "left" || participant.status == "rejected") {
                peers.remove(participant.userId)?.pc?.dispose()
                withContext(Dispatchers.Main) { remoteVideos.remove(participant.userId) }
            }
        }
        for (signal in status.signals) {
            if (!seenSignals.add("${signal.fromUserId}|${signal.signalType}|${signal.signalData}")) continue
            val peer = peerFor(signal.fromUserId) ?: continue
            when (signal.signalType) {
                "offer" -> peer.onOffer(signal.signalData)
                "answer" -> peer.onAnswer(signal.signalData)
                "ice" -> peer.onIce(signal.signalData)
            }
        }
    }

    private fun join() {
        state.value = "joining"
        stopCallService()
        withPermissions {
            setupMedia()
            scope.launch {
                val response = conferenceRepository.joinConference(conferenceId)
                if (response == null || !response.success) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ConferenceActivity, response?.message ?: "שגיאה בהצטרפות לשיחה", Toast.LENGTH_SHORT).show()
                        endConference()
                    }
                    return@launch
                }
                if (myUserId == null) myUserId = authRepository.getUserId()
                withContext(Dispatchers.Main) {
                    participants.value = response.participants
                    state.value = "active"
                }
                response.participants
                    .filter { it.status == "joined" && it.userId != myUserId }
                    .forEach { peerFor(it.userId)?.offer() }
            }
        }
    }

    private fun reject() {
        finished = true
        stopCallService()
        val id = conferenceId
        // Not the activity's scope: the request must outlive the screen.
        CoroutineScope(Dispatchers.IO).launch { conferenceRepository.rejectConference(id) }
        if (current === this) current = null
        finish()
    }

    private fun leave() {
        if (finished) return
        val id = conferenceId
        CoroutineScope(Dispatchers.IO).launch { conferenceRepository.leaveConference(id) }
        endConference()
    }

    /** Closes every connection, frees the media and the screen. */
    private fun endConference() {
        if (released) return
        released = true
        finished = true
        stopCallService()
        pollJob?.cancel()
        peers.values.forEach { it.pc?.close() }
        val connections = peers.values.mapNotNull { it.pc }
        peers.clear()
        remoteVideos.clear()
        localVideo.value = null
        val cap = capturer
        val vt = videoTrack
        val at = audioTrack
        val helper = surfaceTextureHelper
        val f = factory
        val egl = eglBase
        capturer = null
        videoTrack = null
        audioTrack = null
        surfaceTextureHelper = null
        factory = null
        eglBase = null
        Thread({
            connections.forEach { it.dispose() }
            CallActivity.releaseCallResources(cap, vt, at, helper, null, f, egl)
        }, "ConferenceRelease").start()
        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            isSpeakerphoneOn = false
            mode = AudioManager.MODE_NORMAL
        }
        if (current === this) current = null
        finish()
    }

    private fun stopCallService() {
        if (CallService.currentCallId != conferenceId) return
        try {
            startService(Intent(this, CallService::class.java).apply { action = CallService.ACTION_STOP })
        } catch (e: Exception) {
            Log.w(TAG, "Stop CallService failed: ${e.message}")
        }
    }

    private fun openInvite() {
        scope.launch {
            val friends = friendsRepository.getFriends().getOrElse { friendsRepository.getCachedFriends() }
            val inConference = participants.value.filter { it.status == "joined" || it.status == "ringing" }.map { it.userId }.toSet()
            val candidates = friends.filter { !it.isPending && it.friendUserId !in inConference }
            withContext(Dispatchers.Main) { inviteFriends.value = candidates }
        }
    }

    private fun invite(friend: Friend) {
        inviteFriends.value = null
        scope.launch {
            val ok = conferenceRepository.inviteToConference(conferenceId, friend.friendUserId)
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@ConferenceActivity,
                    if (ok) "ההזמנה נשלחה ל${friend.displayName}" else "שגיאה בשליחת ההזמנה",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun toggleMute() {
        isMuted.value = !isMuted.value
        audioTrack?.setEnabled(!isMuted.value)
    }

    private fun toggleCamera() {
        isCameraOn.value = !isCameraOn.value
        videoTrack?.setEnabled(isCameraOn.value)
    }

    private fun participantStatusText(status: String) = when (status) {
        "joined" -> "מחובר"
        "ringing" -> "מצלצל..."
        "rejected" -> "דחה את השיחה"
        else -> "עזב"
    }

    @Composable
    private fun ConferenceScreen() {
        val currentState = state.value
        val isVideo = callType == "video"
        val others = participants.value.filter { it.userId != myUserId }
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(InverseSurface, Color.Black)))
        ) {
            if (currentState == "ringing" || currentState == "joining") {
                Column(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(top = 96.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CallAvatar(creatorImage, creatorName, 120.dp)
                    Spacer(Modifier.height(16.dp))
                    Text(creatorName, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (currentState == "joining") "מצטרף..." else if (isVideo) "שיחת ועידה בווידאו" else "שיחת ועידה קולית",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 16.sp
                    )
                }
                if (currentState == "ringing") {
                    Row(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 64.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        CallButton(Icons.Default.CallEnd, "דחה", Error, 72) { reject() }
                        CallButton(if (isVideo) Icons.Default.Videocam else Icons.Default.Call, "הצטרף", Tertiary, 72) { join() }
                    }
                }
            } else {
                Column(Modifier.fillMaxSize().padding(top = 48.dp, bottom = 160.dp)) {
                    Text(
                        "שיחה קבוצתית · ${others.count { it.status == "joined" } + 1} משתתפים",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    Spacer(Modifier.height(16.dp))
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        item(key = "me") {
                            ParticipantTile("אני", "", localVideo.value, if (isMuted.value) "מושתק" else "מחובר", mirror = true)
                        }
                        items(others, key = { it.userId }) { participant ->
                            ParticipantTile(
                                participant.displayName,
                                participant.avatarUrl,
                                remoteVideos[participant.userId],
                                participantStatusText(participant.status),
                                mirror = false
                            )
                        }
                    }
                }
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 48.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CallButton(
                        if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic,
                        if (isMuted.value) "בטל השתקה" else "השתק",
                        if (isMuted.value) Primary else Color.White.copy(alpha = 0.2f)
                    ) { toggleMute() }
                    if (isVideo) {
                        CallButton(
                            if (isCameraOn.value) Icons.Default.Videocam else Icons.Default.VideocamOff,
                            if (isCameraOn.value) "כבה מצלמה" else "הפעל מצלמה",
                            if (isCameraOn.value) Color.White.copy(alpha = 0.2f) else Primary
                        ) { toggleCamera() }
                    }
                    CallButton(Icons.Default.PersonAdd, "הזמן משתתף", Color.White.copy(alpha = 0.2f)) { openInvite() }
                    CallButton(Icons.Default.CallEnd, "עזוב שיחה", Error, 72) { leave() }
                }
            }
        }

        inviteFriends.value?.let { friends ->
            AlertDialog(
                onDismissRequest = { inviteFriends.value = null },
                title = { Text("הזמן לשיחה") },
                text = {
                    if (friends.isEmpty()) {
                        Text("אין חברים להזמנה")
                    } else {
                        LazyColumn(Modifier.heightIn(max = 360.dp)) {
                            items(friends, key = { it.id }) { friend ->
                                Row(
                                    Modifier.fillMaxWidth().clickable { invite(friend) }.padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CallAvatar(friend.avatarUrl ?: "", friend.displayName, 40.dp)
                                    Spacer(Modifier.width(12.dp))
                                    Text(friend.displayName, fontSize = 16.sp)
                                }
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { inviteFriends.value = null }) { Text("סגור") }
                }
            )
        }
    }

    @Composable
    private fun ParticipantTile(name: String, avatarUrl: String, video: VideoTrack?, status: String, mirror: Boolean) {
        val egl = eglBase
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.08f))
        ) {
            if (video != null && egl != null) {
                CallVideoView(video, egl, mirror = mirror, overlay = false, modifier = Modifier.fillMaxSize())
            } else {
                Box(Modifier.align(Alignment.Center)) { CallAvatar(avatarUrl, name, 72.dp) }
            }
            Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                Text(name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(status, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
}
