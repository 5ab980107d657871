// Stand-in for the WebRTC native library, which can't load on the JVM: an I420 picture in three
// heap byte buffers.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final AtomicInteger refCount = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    strideY = width;
    strideU = chromaWidth;
    strideV = chromaWidth;
    dataY = ByteBuffer.allocate(width * height);
    dataU = ByteBuffer.allocate(chromaWidth * chromaHeight);
    dataV = ByteBuffer.allocate(chromaWidth * chromaHeight);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY; }
  @Override public ByteBuffer getDataU() { return dataU; }
  @Override public ByteBuffer getDataV() { return dataV; }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideU; }
  @Override public int getStrideV() { return strideV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    // Only counts down; WebRTC's buffer runs its release callback when the count reaches zero, and
    // this stub frees nothing.
    refCount.decrementAndGet();
  }
}
