/*
 * Serves the key module's constant true to Dagger as a Factory of Boolean; get() boxes the value
 * that provide() takes from the module.
 */
package com.solritro.signal.ui.screens.chat;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  // The factory is stateless, so every caller receives the same holder-created instance.
  public static ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatDetailViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM creates the instance once, when create() first loads this holder.
  private static final class InstanceHolder {
    private static final ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
