/*
 * Builds an AuthRepository from a Context and an ApiService, each fetched from its Provider at the
 * moment get is called, so every get makes a fresh repository unless a caller scopes it.
 */
package com.solritro.signal.data.repository;

import android.content.Context;

import com.solritro.signal.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiServiceProvider;

  public AuthRepository_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public AuthRepository get() {
    // The Context is fetched before the ApiService, matching the constructor's argument order.
    return newInstance(contextProvider.get(), apiServiceProvider.get());
  }

  public static AuthRepository_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    return new AuthRepository_Factory(contextProvider, apiServiceProvider);
  }

  public static AuthRepository newInstance(Context context, ApiService apiService) {
    return new AuthRepository(context, apiService);
  }
}
