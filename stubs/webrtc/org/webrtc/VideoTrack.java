// Stand-in for the WebRTC native library, which can't load on the JVM: a video track that hands the
// frames of its source to its sinks (remote tracks get no frames: no media crosses between peers).
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) {
    super(id);
  }

  public void addSink(VideoSink sink) {
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void deliver(VideoFrame frame) {
    if (disposed || !enabled()) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  public void dispose() {
    super.dispose();
    sinks.clear();
  }
}
