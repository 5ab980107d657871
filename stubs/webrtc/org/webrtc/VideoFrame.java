// Stand-in for the WebRTC native library, which can't load on the JVM: a video frame over a buffer
// held in Java memory.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();

    /** A new reference to the pixels in I420 form; the caller releases it. */
    I420Buffer toI420();

    void retain();

    void release();
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public void release() {
    buffer.release();
  }
}
