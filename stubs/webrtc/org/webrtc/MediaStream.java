// Stand-in for the WebRTC native library, which can't load on the JVM: a remote stream (named in
// PeerConnection.Observer.onAddTrack).
package org.webrtc;

public class MediaStream {
  final String id;

  MediaStream(String id) {
    this.id = id;
  }
}
