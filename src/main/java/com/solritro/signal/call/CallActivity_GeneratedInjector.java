package com.solritro.signal.call;

/**
 * Implemented by the component that injects CallActivity through this method.
 */
public interface CallActivity_GeneratedInjector {
  void injectCallActivity(CallActivity callActivity);
}
