/*
 * Holds the AdminViewModel class name used as the lazy key for its map binding.
 */
package com.solritro.signal.ui.screens.admin;

public final class AdminViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AdminViewModel keepFieldType;

  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.admin.AdminViewModel";
}
