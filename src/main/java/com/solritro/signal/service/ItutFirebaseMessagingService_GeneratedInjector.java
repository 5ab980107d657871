/*
 * Declares how a component injects fields into an ItutFirebaseMessagingService.
 */
package com.solritro.signal.service;

public interface ItutFirebaseMessagingService_GeneratedInjector {
  void injectItutFirebaseMessagingService(ItutFirebaseMessagingService itutFirebaseMessagingService);
}
