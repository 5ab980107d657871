/*
 * Creates UpdateManager instances from a Context and an ApiService, resolving both providers only
 * inside get, so each call yields a new manager built with whatever those providers return then.
 */
package com.solritro.signal.data.repository;

import android.content.Context;

import com.solritro.signal.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateManager_Factory implements Factory<UpdateManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiServiceProvider;

  public UpdateManager_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public UpdateManager get() {
    return newInstance(contextProvider.get(), apiServiceProvider.get());
  }

  /**
   * Returns a new factory per call, unlike the shared-instance factories for dependency-free
   * types.
   */
  public static UpdateManager_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    return new UpdateManager_Factory(contextProvider, apiServiceProvider);
  }

  public static UpdateManager newInstance(Context context, ApiService apiService) {
    return new UpdateManager(context, apiService);
  }
}
