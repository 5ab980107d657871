// Stand-in for the WebRTC native library, which can't load on the JVM: a SurfaceView that takes a
// track's frames (it keeps no GL renderer, so the frames are not drawn).
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, Object rendererEvents) {}

  public void setMirror(boolean mirror) {}

  @Override
  public void onFrame(VideoFrame frame) {}

  public void release() {}
}
