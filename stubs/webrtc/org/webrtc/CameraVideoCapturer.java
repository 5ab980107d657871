// Stand-in for the WebRTC native library, which can't load on the JVM: a camera capturer.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
  }

  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void switchCamera(CameraSwitchHandler switchEventsHandler);

  void dispose();
}
