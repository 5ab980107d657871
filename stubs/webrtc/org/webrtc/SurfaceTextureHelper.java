// Stand-in for the WebRTC native library, which can't load on the JVM: the capture thread helper
// (the stand-in camera runs its own thread).
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
