// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): the selfie segmenter. No
// model runs here: the confidence mask comes from the picture itself, by brightness (luma below
// 0.4 is background, above 0.6 is the person, a linear ramp between).
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class ImageSegmenter implements AutoCloseable {
  public static final class ImageSegmenterOptions {
    final boolean outputConfidenceMasks;

    private ImageSegmenterOptions(boolean outputConfidenceMasks) {
      this.outputConfidenceMasks = outputConfidenceMasks;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private boolean outputConfidenceMasks = true;

      /**
       * The base options are dropped here, so no model path or delegate reaches the segmenter;
       * MediaPipe uses them to load the model file.
       */
      public Builder setBaseOptions(BaseOptions value) {
        return this;
      }

      public Builder setRunningMode(RunningMode value) {
        return this;
      }

      public Builder setOutputConfidenceMasks(boolean value) {
        outputConfidenceMasks = value;
        return this;
      }

      /**
       * Ignored in this stub, so no category mask is ever produced, unlike MediaPipe, which
       * returns one when this is true.
       */
      public Builder setOutputCategoryMask(boolean value) {
        return this;
      }

      public ImageSegmenterOptions build() {
        return new ImageSegmenterOptions(outputConfidenceMasks);
      }
    }
  }

  private final ImageSegmenterOptions options;
  private volatile boolean closed;

  private ImageSegmenter(ImageSegmenterOptions options) {
    this.options = options;
  }

  public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
    return new ImageSegmenter(options);
  }

  public ImageSegmenterResult segment(MPImage image) {
    if (closed) throw new IllegalStateException("ImageSegmenter is closed");
    if (!options.outputConfidenceMasks) return new ImageSegmenterResult(Optional.empty());
    Bitmap bitmap = BitmapExtractor.extract(image);
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    FloatBuffer mask = FloatBuffer.allocate(w * h);
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      float luma = (0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF)) / 255f;
      mask.put(i, Math.max(0f, Math.min(1f, (luma - 0.4f) / 0.2f)));
    }
    List<MPImage> masks = Collections.singletonList(new MPImage(mask, w, h));
    return new ImageSegmenterResult(Optional.of(masks));
  }

  @Override
  public void close() {
    closed = true;
  }
}
