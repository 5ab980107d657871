/*
 * Registers ChatDetailViewModel with Hilt's view-model lookup through two Dagger modules that
 * share one lazy class key: one binds the instance into the ViewModel map, and the other puts the
 * key in the key set.
 */
package com.solritro.signal.ui.screens.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatDetailViewModel_HiltModules {
  private ChatDetailViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ChatDetailViewModel.class)
    public abstract ViewModel binds(ChatDetailViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * The true value only marks the key as present.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ChatDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
