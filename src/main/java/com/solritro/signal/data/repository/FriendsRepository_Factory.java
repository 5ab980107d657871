/*
 * Produces a FriendsRepository from an ApiService, an AuthRepository and a Context; create only
 * records the three providers, and each get call asks them for current values and passes these, in
 * that order, to the constructor.
 */
package com.solritro.signal.data.repository;

import android.content.Context;

import com.solritro.signal.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FriendsRepository_Factory implements Factory<FriendsRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Context> contextProvider;

  public FriendsRepository_Factory(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public FriendsRepository get() {
    // A new FriendsRepository is made on every call; any sharing of one instance has to come from
    // whatever wraps this factory.
    return newInstance(apiServiceProvider.get(), authRepositoryProvider.get(), contextProvider.get());
  }

  public static FriendsRepository_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    return new FriendsRepository_Factory(apiServiceProvider, authRepositoryProvider, contextProvider);
  }

  public static FriendsRepository newInstance(ApiService apiService, AuthRepository authRepository,
      Context context) {
    return new FriendsRepository(apiService, authRepository, context);
  }
}
