/*
 * Builds SettingsViewModel instances for the dependency graph. The stored providers supply the
 * remote ApiService and an auth repository, get() resolves them, and newInstance passes both to
 * the view model constructor. create() wires the providers in.
 */
package com.solritro.signal.ui.screens.settings;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public SettingsViewModel_Factory(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Every call resolves both providers again and builds a new view model. The arguments must
    // stay in the constructor's order: API service first, then auth repository.
    return newInstance(apiServiceProvider.get(), authRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new SettingsViewModel_Factory(apiServiceProvider, authRepositoryProvider);
  }

  public static SettingsViewModel newInstance(ApiService apiService, AuthRepository authRepository) {
    return new SettingsViewModel(apiService, authRepository);
  }
}
