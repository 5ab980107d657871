/*
 * Creates SetupProfileViewModel objects for Dagger from three providers, one per constructor
 * parameter; get() pulls a value from each provider and hands them to newInstance, which calls the
 * constructor.
 */
package com.solritro.signal.ui.screens.auth;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.AuthRepository;
import com.solritro.signal.data.repository.ProfileCache;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SetupProfileViewModel_Factory implements Factory<SetupProfileViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ProfileCache> profileCacheProvider;

  public SetupProfileViewModel_Factory(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileCache> profileCacheProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.profileCacheProvider = profileCacheProvider;
  }

  // Providers are queried in constructor order on every call, so two calls give two distinct view
  // models; whether those share a repository or cache depends on how the providers are scoped.
  @Override
  public SetupProfileViewModel get() {
    return newInstance(apiServiceProvider.get(), authRepositoryProvider.get(), profileCacheProvider.get());
  }

  // Only wraps the providers; none of them is queried until get() runs.
  public static SetupProfileViewModel_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileCache> profileCacheProvider) {
    return new SetupProfileViewModel_Factory(apiServiceProvider, authRepositoryProvider, profileCacheProvider);
  }

  // Builds from values already in hand and skips the providers entirely.
  public static SetupProfileViewModel newInstance(ApiService apiService,
      AuthRepository authRepository, ProfileCache profileCache) {
    return new SetupProfileViewModel(apiService, authRepository, profileCache);
  }
}
