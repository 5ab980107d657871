// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): wraps a Bitmap as an MPImage.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
  private final Bitmap bitmap;

  public BitmapImageBuilder(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public MPImage build() {
    return new MPImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
  }
}
