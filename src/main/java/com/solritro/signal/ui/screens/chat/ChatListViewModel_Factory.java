/*
 * Creates ChatListViewModel objects for Dagger from five providers, one per constructor parameter;
 * get() draws one value from each and passes them to newInstance, which calls the constructor.
 */
package com.solritro.signal.ui.screens.chat;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.AuthRepository;
import com.solritro.signal.data.repository.ChatRepository;
import com.solritro.signal.data.repository.FriendsRepository;
import com.solritro.signal.data.repository.ProfileCache;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<FriendsRepository> friendsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ProfileCache> profileCacheProvider;

  private final Provider<ApiService> apiServiceProvider;

  // Keeps the providers without querying them; nothing is built or fetched at construction time.
  public ChatListViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileCache> profileCacheProvider, Provider<ApiService> apiServiceProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.friendsRepositoryProvider = friendsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.profileCacheProvider = profileCacheProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public ChatListViewModel get() {
    // Providers are queried in constructor order: chat, friends, auth, profile cache, then API
    // service; each call yields a distinct view model, and whether two of them share a repository
    // depends on each provider's scoping.
    return newInstance(chatRepositoryProvider.get(), friendsRepositoryProvider.get(), authRepositoryProvider.get(), profileCacheProvider.get(), apiServiceProvider.get());
  }

  // Static alternative to the constructor; it only wraps the five providers.
  public static ChatListViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileCache> profileCacheProvider, Provider<ApiService> apiServiceProvider) {
    return new ChatListViewModel_Factory(chatRepositoryProvider, friendsRepositoryProvider, authRepositoryProvider, profileCacheProvider, apiServiceProvider);
  }

  // Builds from values already in hand and skips the providers; the argument order must match the
  // constructor's five parameters.
  public static ChatListViewModel newInstance(ChatRepository chatRepository,
      FriendsRepository friendsRepository, AuthRepository authRepository,
      ProfileCache profileCache, ApiService apiService) {
    return new ChatListViewModel(chatRepository, friendsRepository, authRepository, profileCache, apiService);
  }
}
