/*
 * Once the remote answer is applied, flags the remote description as set and adds every ICE
 * candidate queued before then, emptying the queue.
 */
package com.solritro.signal.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AnswerSetObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() {
        activity.remoteDescriptionSet = true
        // Adding and clearing happen under one lock on the queue, so writers using that lock
        // cannot have a candidate dropped between them.
        synchronized(activity.queuedRemoteCandidates) {
            if (activity.queuedRemoteCandidates.isNotEmpty()) {
                activity.remoteLog("Draining ${activity.queuedRemoteCandidates.size} queued ICE (answer)")
                activity.queuedRemoteCandidates.forEach { activity.peerConnection?.addIceCandidate(it) }
                activity.queuedRemoteCandidates.clear()
            }
        }
        activity.remoteLog("RemoteDesc(answer) set OK")
    }
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) {
        activity.remoteLog("Answer set FAIL: $e")
    }
}
