/*
 * Key name for the key-set entry; it must equal the binding's key name for the same class.
 */
package com.solritro.signal.ui.screens.auth;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
