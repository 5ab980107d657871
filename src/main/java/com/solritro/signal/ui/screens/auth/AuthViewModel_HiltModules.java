/*
 * Registers AuthViewModel with Hilt's view-model lookup using two Dagger modules that share one
 * lazy class key: one contributes the instance, and the other adds the key to the set of known
 * keys.
 */
package com.solritro.signal.ui.screens.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AuthViewModel_HiltModules {
  private AuthViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    /**
     * Binds the injected AuthViewModel into the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(AuthViewModel.class)
    public abstract ViewModel binds(AuthViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(AuthViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
