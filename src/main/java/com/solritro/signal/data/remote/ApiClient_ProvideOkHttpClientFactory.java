/*
 * Hands out the OkHttpClient built by ApiClient.INSTANCE; get and the static provideOkHttpClient
 * both ask for it anew on each call, with no caching here.
 */
package com.solritro.signal.data.remote;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class ApiClient_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  public static ApiClient_ProvideOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideOkHttpClient() {
    // Throws if ApiClient yields null, so a null client never reaches a consumer.
    return Preconditions.checkNotNullFromProvides(ApiClient.INSTANCE.provideOkHttpClient());
  }

  private static final class InstanceHolder {
    private static final ApiClient_ProvideOkHttpClientFactory INSTANCE = new ApiClient_ProvideOkHttpClientFactory();
  }
}
