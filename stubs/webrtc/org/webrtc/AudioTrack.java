// Stand-in for the WebRTC native library, which can't load on the JVM: an audio track (no sound).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id);
  }
}
