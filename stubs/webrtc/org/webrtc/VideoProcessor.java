// Stand-in for the WebRTC native library, which can't load on the JVM: a frame filter put between
// a capturer and its video source.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  void setSink(VideoSink sink);
}
