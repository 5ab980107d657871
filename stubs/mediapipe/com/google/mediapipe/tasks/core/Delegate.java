// Stand-in for MediaPipe (com.google.mediapipe, not served for the JVM): where inference runs.
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU }
