/*
 * Registers ChatListViewModel with Hilt's view-model lookup through two Dagger modules that share
 * one lazy class key: the binds module adds the instance to the ViewModel map, and the key module
 * adds the key.
 */
package com.solritro.signal.ui.screens.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatListViewModel_HiltModules {
  private ChatListViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    /**
     * Binds the injected ChatListViewModel as a plain ViewModel entry.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ChatListViewModel.class)
    public abstract ViewModel binds(ChatListViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ChatListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
