/*
 * Holds the class name string used as the lazy map key for GuardianViewModel's binding.
 */
package com.solritro.signal.ui.screens.guardian;

public final class GuardianViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.guardian.GuardianViewModel";

  static GuardianViewModel keepFieldType;
}
