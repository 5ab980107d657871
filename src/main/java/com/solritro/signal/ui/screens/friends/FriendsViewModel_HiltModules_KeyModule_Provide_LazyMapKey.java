/*
 * Holds the class name string that keys FriendsViewModel's key-set entry in the lazy map.
 */
package com.solritro.signal.ui.screens.friends;

public final class FriendsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.friends.FriendsViewModel";

  static FriendsViewModel keepFieldType;
}
