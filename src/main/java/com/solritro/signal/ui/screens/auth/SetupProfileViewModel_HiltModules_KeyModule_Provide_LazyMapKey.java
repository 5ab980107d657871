/*
 * Key name for the key-set entry; it has to equal the binding's key name for
 * SetupProfileViewModel.
 */
package com.solritro.signal.ui.screens.auth;

public final class SetupProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.auth.SetupProfileViewModel";

  static SetupProfileViewModel keepFieldType;
}
