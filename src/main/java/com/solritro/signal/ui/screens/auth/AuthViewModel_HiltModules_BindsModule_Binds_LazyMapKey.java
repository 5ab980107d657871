/*
 * String form of the AuthViewModel map key; it must match that class's fully qualified name.
 */
package com.solritro.signal.ui.screens.auth;

public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
