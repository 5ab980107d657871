/*
 * Holds the class name string used as the lazy key for EmergencyViewModel's key-set entry.
 */
package com.solritro.signal.ui.screens.emergency;

public final class EmergencyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.emergency.EmergencyViewModel";

  static EmergencyViewModel keepFieldType;
}
