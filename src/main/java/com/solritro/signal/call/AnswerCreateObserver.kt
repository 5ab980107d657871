/*
 * Receives a newly created SDP answer, installs it as the local description and sends its SDP text
 * as an "answer" signal for the current call.
 */
package com.solritro.signal.call

import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AnswerCreateObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(ans: SessionDescription?) {
        if (ans == null) return
        activity.peerConnection?.setLocalDescription(LocalDescriptionObserver(activity), ans)
        // Sending does not wait for the local description to be applied.
        activity.scope.launch {
            activity.callRepository.sendSignal(activity.callId, "answer", ans.description)
            activity.remoteLog("Answer sent")
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) { activity.remoteLog("Answer FAIL: $e") }
    override fun onSetFailure(e: String?) {}
}
