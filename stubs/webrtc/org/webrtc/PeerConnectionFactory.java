// Stand-in for the WebRTC native library, which can't load on the JVM: makes sources, tracks and
// peer connections; its one "signalling thread" runs every observer callback, as the library does.
package org.webrtc;

import android.content.Context;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "StandInSignaling");
    t.setDaemon(true);
    return t;
  });

  private PeerConnectionFactory() {}

  /**
   * Does nothing here; WebRTC loads and sets up its native library in this call.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(this, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  /**
   * The screencast flag is ignored in this stub.
   */
  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.addTrack(track);
    return track;
  }

  static String newId() {
    return UUID.randomUUID().toString();
  }

  public void dispose() {
    signalingThread.shutdown();
  }
}
