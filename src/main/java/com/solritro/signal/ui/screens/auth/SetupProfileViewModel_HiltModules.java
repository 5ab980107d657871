/*
 * Registers SetupProfileViewModel with Hilt's view-model lookup through two Dagger modules that
 * share one lazy class key: the binds module contributes the instance, and the key module marks
 * the key as present.
 */
package com.solritro.signal.ui.screens.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SetupProfileViewModel_HiltModules {
  private SetupProfileViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(SetupProfileViewModel.class)
    public abstract ViewModel binds(SetupProfileViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * The true value only records that the key exists in the key set.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(SetupProfileViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
