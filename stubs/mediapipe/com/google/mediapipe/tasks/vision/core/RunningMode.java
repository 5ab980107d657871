// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): how a vision task is fed.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE }
