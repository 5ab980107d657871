/*
 * Once a remote offer is applied, marks the remote description as set, adds ICE candidates queued
 * until then, and starts creating the answer, whose result goes to AnswerCreateObserver.
 */
package com.solritro.signal.call

import org.webrtc.MediaConstraints
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OfferSetObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() {
        activity.remoteDescriptionSet = true
        // Drained under the queue's lock before the answer is requested.
        synchronized(activity.queuedRemoteCandidates) {
            if (activity.queuedRemoteCandidates.isNotEmpty()) {
                activity.remoteLog("Draining ${activity.queuedRemoteCandidates.size} queued ICE candidates")
                activity.queuedRemoteCandidates.forEach { activity.peerConnection?.addIceCandidate(it) }
                activity.queuedRemoteCandidates.clear()
            }
        }
        activity.remoteLog("RemoteDesc(offer) set OK, creating answer...")
        // Audio is always requested; video only when callType is exactly "video", so "audio"
        // yields OfferToReceiveVideo false.
        val ansConstraints = MediaConstraints()
        ansConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        ansConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                if (activity.callType == "video") "true" else "false"
            )
        )
        activity.peerConnection?.createAnswer(AnswerCreateObserver(activity), ansConstraints)
    }
    override fun onCreateFailure(e: String?) {}
    /**
     * A failed offer only logs, so no answer is created and queued candidates stay queued.
     */
    override fun onSetFailure(e: String?) {
        activity.remoteLog("RemoteDesc(offer) FAIL: $e")
    }
}
