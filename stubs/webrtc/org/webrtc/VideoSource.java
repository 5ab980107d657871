// Stand-in for the WebRTC native library, which can't load on the JVM: takes a capturer's frames,
// through a VideoProcessor when one is set, to the tracks made from it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile VideoProcessor processor;

  private final VideoSink toTracks = frame -> {
    for (VideoTrack track : tracks) track.deliver(frame);
  };

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      VideoProcessor p = processor;
      if (p != null) p.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      VideoProcessor p = processor;
      if (p != null) p.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      VideoProcessor p = processor;
      if (p != null) p.onFrameCaptured(frame);
      else toTracks.onFrame(frame);
    }
  };

  VideoSource() {}

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void setVideoProcessor(VideoProcessor newProcessor) {
    VideoProcessor old = processor;
    if (old != null) old.setSink(null);
    processor = newProcessor;
    if (newProcessor != null) newProcessor.setSink(toTracks);
  }
}
