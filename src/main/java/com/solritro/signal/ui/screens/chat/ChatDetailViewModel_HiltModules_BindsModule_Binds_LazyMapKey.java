/*
 * String key for ChatDetailViewModel; it must match the class's fully qualified name if the class
 * moves.
 */
package com.solritro.signal.ui.screens.chat;

public final class ChatDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.chat.ChatDetailViewModel";

  static ChatDetailViewModel keepFieldType;
}
