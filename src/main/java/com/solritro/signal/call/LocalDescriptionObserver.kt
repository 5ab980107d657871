package com.solritro.signal.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Reports the outcome of setLocalDescription for an offer or answer to the call log. */
class LocalDescriptionObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() { activity.remoteLog("LocalDesc set OK") }
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { activity.remoteLog("LocalDesc FAIL: $e") }
}
