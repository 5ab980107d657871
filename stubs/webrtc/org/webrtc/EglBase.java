// Stand-in for the WebRTC native library, which can't load on the JVM: the shared GL context
// (there is no GL here; it only ties renderers and helpers to one call).
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    return new EglBase() {
      private final Context context = new Context() {};

      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
