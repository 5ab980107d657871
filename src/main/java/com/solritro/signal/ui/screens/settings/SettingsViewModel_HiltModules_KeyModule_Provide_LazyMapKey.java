/*
 * Holds the class name string used as the lazy key for SettingsViewModel's key-set entry.
 */
package com.solritro.signal.ui.screens.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
