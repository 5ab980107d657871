/*
 * Builds a SignalRepository from an ApiService and an AuthRepository obtained from two providers
 * when get runs.
 */
package com.solritro.signal.data.repository;

import com.solritro.signal.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SignalRepository_Factory implements Factory<SignalRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public SignalRepository_Factory(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public SignalRepository get() {
    // ApiService is requested first and AuthRepository second; if either provider throws, no
    // repository is made.
    return newInstance(apiServiceProvider.get(), authRepositoryProvider.get());
  }

  public static SignalRepository_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new SignalRepository_Factory(apiServiceProvider, authRepositoryProvider);
  }

  /**
   * Static entry for callers that already hold both dependencies; get routes through it, so a
   * constructor change needs editing only here.
   */
  public static SignalRepository newInstance(ApiService apiService, AuthRepository authRepository) {
    return new SignalRepository(apiService, authRepository);
  }
}
