// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): gives an MPImage back as a
// Bitmap; a confidence mask becomes grey levels (value * 255 in each colour byte).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;
import java.nio.FloatBuffer;

public final class BitmapExtractor {
  private BitmapExtractor() {}

  public static Bitmap extract(MPImage image) {
    Object stored = image.image();
    if (stored instanceof Bitmap) return (Bitmap) stored;
    if (!(stored instanceof FloatBuffer)) throw new IllegalArgumentException("MPImage holds no bitmap");
    FloatBuffer mask = ((FloatBuffer) stored).duplicate();
    mask.rewind();
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    for (int i = 0; i < pixels.length; i++) {
      int level = Math.round(Math.max(0f, Math.min(1f, mask.get(i))) * 255f);
      pixels[i] = 0xFF000000 | (level << 16) | (level << 8) | level;
    }
    Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return bitmap;
  }
}
