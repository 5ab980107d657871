/*
 * Supplies ApiService to the dependency graph. get() asks the OkHttpClient provider for a client
 * and passes it to ApiClient through the static provideApiService, which callers that already hold
 * a client can also use.
 */
package com.solritro.signal.data.remote;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ApiClient_ProvideApiServiceFactory implements Factory<ApiService> {
  /**
   * Queried in get(), not in the constructor, so no client is built until a service is requested.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  public ApiClient_ProvideApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ApiService get() {
    return provideApiService(okHttpClientProvider.get());
  }

  public static ApiClient_ProvideApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new ApiClient_ProvideApiServiceFactory(okHttpClientProvider);
  }

  public static ApiService provideApiService(OkHttpClient okHttpClient) {
    // checkNotNullFromProvides throws if ApiClient.INSTANCE.provideApiService() returns null, so
    // get() never hands out a null service.
    return Preconditions.checkNotNullFromProvides(ApiClient.INSTANCE.provideApiService(okHttpClient));
  }
}
