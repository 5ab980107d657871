// Stand-in for the WebRTC native library, which can't load on the JVM: what a capturer reports to.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
