// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): the model options (the
// stand-in segmenter loads no model, so the path is only kept).
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
  final String modelAssetPath;
  final Delegate delegate;

  private BaseOptions(String modelAssetPath, Delegate delegate) {
    this.modelAssetPath = modelAssetPath;
    this.delegate = delegate;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String modelAssetPath;
    private Delegate delegate = Delegate.CPU;

    public Builder setModelAssetPath(String value) {
      modelAssetPath = value;
      return this;
    }

    public Builder setDelegate(Delegate value) {
      delegate = value;
      return this;
    }

    public BaseOptions build() {
      return new BaseOptions(modelAssetPath, delegate);
    }
  }
}
