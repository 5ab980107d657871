/*
 * Declares the one method a component implements to inject an ItutApplication.
 */
package com.solritro.signal;

public interface ItutApplication_GeneratedInjector {
  void injectItutApplication(ItutApplication itutApplication);
}
