/*
 * Registers AdminViewModel with Hilt's view model support through two Dagger modules: BindsModule
 * puts the view model into the map of ViewModel bindings, and KeyModule adds its class key to the
 * key set, both keyed lazily by class name.
 */
package com.solritro.signal.ui.screens.admin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminViewModel_HiltModules  {
  private AdminViewModel_HiltModules() {}

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(AdminViewModel.class)
    public abstract ViewModel binds(AdminViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(AdminViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
