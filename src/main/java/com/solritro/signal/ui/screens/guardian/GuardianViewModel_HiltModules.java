/*
 * Registers GuardianViewModel with Hilt through two map entries under the same class key. One
 * entry supplies the instance, and the other marks the class as Hilt-injected.
 */
package com.solritro.signal.ui.screens.guardian;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GuardianViewModel_HiltModules {
  private GuardianViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model to the map, typed as ViewModel, under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(GuardianViewModel.class)
    public abstract ViewModel binds(GuardianViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key matters here; the value true just records that the class is present.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(GuardianViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
