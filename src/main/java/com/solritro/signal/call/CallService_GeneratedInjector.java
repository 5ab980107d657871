package com.solritro.signal.call;

/**
 * Implemented by the component that injects CallService through this method.
 */
public interface CallService_GeneratedInjector {
  void injectCallService(CallService callService);
}
