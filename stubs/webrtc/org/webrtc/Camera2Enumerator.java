// Stand-in for the WebRTC native library, which can't load on the JVM: lists a back camera "0" and
// a front camera "1"; their capturers draw a picture of their own (a bright disc, the "person", on a
// dark background), since the JVM has no camera.
package org.webrtc;

import android.content.Context;
import java.nio.ByteBuffer;

public class Camera2Enumerator {
  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() {
    // A fixed list, unlike WebRTC, which lists the device's actual cameras.
    return new String[] {"0", "1"};
  }

  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  /**
   * The events handler is ignored here; WebRTC reports the camera opening, errors and freezes to
   * it.
   */
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new StandInCapturer(isFrontFacing(deviceName));
  }

  private static final class StandInCapturer implements CameraVideoCapturer {
    private volatile boolean front;
    private CapturerObserver observer;
    private Thread thread;
    private volatile boolean running;

    StandInCapturer(boolean front) {
      this.front = front;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
      // The helper is ignored: frames here are I420 heap buffers drawn in Java, whereas WebRTC's
      // camera capturer delivers texture frames through the SurfaceTextureHelper.
      observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
      if (running || observer == null) return;
      running = true;
      long periodMs = 1000L / Math.max(1, framerate);
      thread = new Thread(() -> {
        observer.onCapturerStarted(true);
        while (running) {
          VideoFrame frame = new VideoFrame(drawFrame(width, height), 0, System.nanoTime());
          observer.onFrameCaptured(frame);
          frame.release();
          try {
            Thread.sleep(periodMs);
          } catch (InterruptedException e) {
            break;
          }
        }
        observer.onCapturerStopped();
      }, "StandInCamera");
      thread.setDaemon(true);
      thread.start();
    }

    /** Y 200 inside a centred disc (a little to one side on the front camera), Y 60 outside; grey chroma. */
    private JavaI420Buffer drawFrame(int width, int height) {
      JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
      ByteBuffer y = buffer.getDataY();
      float cx = width * (front ? 0.45f : 0.55f);
      float cy = height * 0.5f;
      float r2 = (Math.min(width, height) * 0.3f) * (Math.min(width, height) * 0.3f);
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          float dx = col - cx;
          float dy = row - cy;
          y.put(row * buffer.getStrideY() + col, (byte) (dx * dx + dy * dy <= r2 ? 200 : 60));
        }
      }
      ByteBuffer u = buffer.getDataU();
      ByteBuffer v = buffer.getDataV();
      for (int i = 0; i < u.capacity(); i++) {
        u.put(i, (byte) 128);
        v.put(i, (byte) 128);
      }
      return buffer;
    }

    @Override
    public void stopCapture() throws InterruptedException {
      Thread t;
      synchronized (this) {
        if (!running) return;
        running = false;
        t = thread;
        thread = null;
      }
      t.interrupt();
      t.join();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
      front = !front;
      if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(front);
    }

    @Override
    public void dispose() {
      try {
        stopCapture();
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
