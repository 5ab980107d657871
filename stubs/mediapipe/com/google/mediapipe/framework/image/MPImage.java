// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): an image held as a Bitmap
// or, for a segmenter's confidence mask, as a FloatBuffer of values between 0 and 1.
package com.google.mediapipe.framework.image;

import java.util.Collections;
import java.util.List;

public class MPImage {
  /** The one stored form of the pixels: a Bitmap or a FloatBuffer. */
  static final class Container {
    final Object image;

    Container(Object image) {
      this.image = image;
    }
  }

  private final List<Container> containers;
  private final int width;
  private final int height;

  public MPImage(Object image, int width, int height) {
    this.containers = Collections.singletonList(new Container(image));
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  Object image() {
    return containers.get(0).image;
  }
}
