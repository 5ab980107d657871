/*
 * Creates a ChatRepository from an ApiService, an AuthRepository and a Context, pulling each from
 * its Provider inside get rather than at construction, so the providers may be wired before their
 * values exist.
 */
package com.solritro.signal.data.repository;

import android.content.Context;

import com.solritro.signal.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Context> contextProvider;

  /**
   * Stores the three providers without calling them; no dependency is resolved until get.
   */
  public ChatRepository_Factory(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatRepository get() {
    return newInstance(apiServiceProvider.get(), authRepositoryProvider.get(), contextProvider.get());
  }

  public static ChatRepository_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    return new ChatRepository_Factory(apiServiceProvider, authRepositoryProvider, contextProvider);
  }

  /**
   * Lets callers that already hold the three objects build a ChatRepository directly, bypassing
   * the providers.
   */
  public static ChatRepository newInstance(ApiService apiService, AuthRepository authRepository,
      Context context) {
    return new ChatRepository(apiService, authRepository, context);
  }
}
