/*
 * Creates AdminViewModel objects from a SignalRepository, an ApiService and an AuthRepository; the
 * three providers are stored at construction and queried only when get runs, each call producing a
 * new view model.
 */
package com.solritro.signal.ui.screens.admin;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.AuthRepository;
import com.solritro.signal.data.repository.SignalRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdminViewModel_Factory implements Factory<AdminViewModel> {
  private final Provider<SignalRepository> signalRepositoryProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public AdminViewModel_Factory(Provider<SignalRepository> signalRepositoryProvider,
      Provider<ApiService> apiServiceProvider, Provider<AuthRepository> authRepositoryProvider) {
    this.signalRepositoryProvider = signalRepositoryProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public AdminViewModel get() {
    // Provider order matches the constructor: signal repository, then API service, then auth
    // repository; since the three types differ, swapping two arguments would not compile, so order
    // mistakes surface at build time.
    return newInstance(signalRepositoryProvider.get(), apiServiceProvider.get(), authRepositoryProvider.get());
  }

  public static AdminViewModel_Factory create(
      Provider<SignalRepository> signalRepositoryProvider, Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new AdminViewModel_Factory(signalRepositoryProvider, apiServiceProvider, authRepositoryProvider);
  }

  /**
   * Constructs the view model directly from ready objects; get delegates here.
   */
  public static AdminViewModel newInstance(SignalRepository signalRepository, ApiService apiService,
      AuthRepository authRepository) {
    return new AdminViewModel(signalRepository, apiService, authRepository);
  }
}
