/*
 * Builds FriendsViewModel instances for the dependency graph from three providers: a friends
 * repository, the remote ApiService and an auth repository. get() resolves all three and passes
 * them to newInstance, which calls the view model constructor. create() wires the providers in.
 */
package com.solritro.signal.ui.screens.friends;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.AuthRepository;
import com.solritro.signal.data.repository.FriendsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FriendsViewModel_Factory implements Factory<FriendsViewModel> {
  private final Provider<FriendsRepository> friendsRepositoryProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public FriendsViewModel_Factory(Provider<FriendsRepository> friendsRepositoryProvider,
      Provider<ApiService> apiServiceProvider, Provider<AuthRepository> authRepositoryProvider) {
    this.friendsRepositoryProvider = friendsRepositoryProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public FriendsViewModel get() {
    // Every call resolves all three providers again and builds a new view model. The arguments
    // must stay in the constructor's order: friends repository, API service, then auth repository.
    return newInstance(friendsRepositoryProvider.get(), apiServiceProvider.get(), authRepositoryProvider.get());
  }

  public static FriendsViewModel_Factory create(
      Provider<FriendsRepository> friendsRepositoryProvider, Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new FriendsViewModel_Factory(friendsRepositoryProvider, apiServiceProvider, authRepositoryProvider);
  }

  /**
   * Builds the view model directly from dependencies the caller already has, without going through
   * providers.
   */
  public static FriendsViewModel newInstance(FriendsRepository friendsRepository,
      ApiService apiService, AuthRepository authRepository) {
    return new FriendsViewModel(friendsRepository, apiService, authRepository);
  }
}
