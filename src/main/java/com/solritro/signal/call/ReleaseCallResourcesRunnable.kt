/*
 * Holds the camera capturer, local video and audio tracks, texture helper, peer connection,
 * factory and EGL context captured at construction. When run, it passes them all to
 * CallActivity.releaseCallResources, so the release can be handed to anything that executes a
 * Runnable.
 */
package com.solritro.signal.call

import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/** Hands the captured call resources to [CallActivity.releaseCallResources]. */
class ReleaseCallResourcesRunnable(
    private val capturer: CameraVideoCapturer,
    private val videoTrack: VideoTrack,
    private val audioTrack: AudioTrack,
    private val surfaceTextureHelper: SurfaceTextureHelper,
    private val peerConnection: PeerConnection,
    private val factory: PeerConnectionFactory,
    private val eglBase: EglBase
) : Runnable {
    override fun run() {
        // The arguments go in the fixed order the release method declares; each run repeats the
        // same release on the same objects.
        CallActivity.releaseCallResources(
            this.capturer,
            this.videoTrack,
            this.audioTrack,
            this.surfaceTextureHelper,
            this.peerConnection,
            this.factory,
            this.eglBase
        )
    }
}
