// Stand-in for the WebRTC native library, which can't load on the JVM: a consumer of video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
