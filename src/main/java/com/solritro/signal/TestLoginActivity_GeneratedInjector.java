/*
 * Declares the method a component implements to inject a TestLoginActivity.
 */
package com.solritro.signal;

public interface TestLoginActivity_GeneratedInjector {
  void injectTestLoginActivity(TestLoginActivity testLoginActivity);
}
