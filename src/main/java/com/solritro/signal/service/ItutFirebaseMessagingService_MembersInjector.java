/*
 * Sets the apiService and authRepository fields on an already constructed
 * ItutFirebaseMessagingService instead of passing them to a constructor.
 */
package com.solritro.signal.service;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.AuthRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ItutFirebaseMessagingService_MembersInjector implements MembersInjector<ItutFirebaseMessagingService> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public ItutFirebaseMessagingService_MembersInjector(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  /**
   * Returns the injector typed by its interface, so callers depend only on MembersInjector.
   */
  public static MembersInjector<ItutFirebaseMessagingService> create(
      Provider<ApiService> apiServiceProvider, Provider<AuthRepository> authRepositoryProvider) {
    return new ItutFirebaseMessagingService_MembersInjector(apiServiceProvider, authRepositoryProvider);
  }

  @Override
  public void injectMembers(ItutFirebaseMessagingService instance) {
    // Each call fetches fresh values from both providers and overwrites whatever the fields held,
    // so injecting twice replaces both references.
    injectApiService(instance, apiServiceProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
  }

  /**
   * Assigns the field directly, which works only because the field is visible within this package;
   * making it private would break this.
   */
  public static void injectApiService(ItutFirebaseMessagingService instance,
      ApiService apiService) {
    instance.apiService = apiService;
  }

  public static void injectAuthRepository(ItutFirebaseMessagingService instance,
      AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }
}
