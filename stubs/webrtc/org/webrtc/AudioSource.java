// Stand-in for the WebRTC native library, which can't load on the JVM: the microphone source.
package org.webrtc;

public class AudioSource {
  AudioSource() {}
}
