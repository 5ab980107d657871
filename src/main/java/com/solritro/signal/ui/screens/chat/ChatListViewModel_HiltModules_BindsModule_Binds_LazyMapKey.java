/*
 * String key for ChatListViewModel; it must match the class's fully qualified name if the class
 * moves.
 */
package com.solritro.signal.ui.screens.chat;

public final class ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.solritro.signal.ui.screens.chat.ChatListViewModel";

  static ChatListViewModel keepFieldType;
}
