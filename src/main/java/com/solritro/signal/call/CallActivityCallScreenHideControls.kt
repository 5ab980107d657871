/*
 * Hides call controls after three seconds of idle time during an active video call.
 */
package com.solritro.signal.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.webrtc.VideoTrack

internal suspend fun hideControlsWhenIdle(
    isVideoCall: Boolean,
    showControls: MutableState<Boolean>,
    callState: MutableState<String>,
    remoteVideo: MutableState<VideoTrack?>
) {
    // All four conditions must hold, or nothing changes.
    if (showControls.value && callState.value == "active" && isVideoCall && remoteVideo.value != null) {
        // If the calling coroutine is cancelled during this wait, the controls stay visible.
        delay(3000)
        showControls.value = false
    }
}
