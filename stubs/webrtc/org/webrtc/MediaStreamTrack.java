// Stand-in for the WebRTC native library, which can't load on the JVM: a local or remote track.
package org.webrtc;

public abstract class MediaStreamTrack {
  private final String id;
  private volatile boolean enabled = true;
  volatile boolean disposed;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }
}
