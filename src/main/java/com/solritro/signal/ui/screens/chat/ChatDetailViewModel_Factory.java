/*
 * Creates ChatDetailViewModel objects for Dagger from four providers, one per constructor
 * parameter, including the saved-state handle; get() draws one value from each and passes them to
 * newInstance, which calls the constructor.
 */
package com.solritro.signal.ui.screens.chat;

import androidx.lifecycle.SavedStateHandle;

import com.solritro.signal.data.remote.ApiService;
import com.solritro.signal.data.repository.ChatRepository;
import com.solritro.signal.data.repository.FriendsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatDetailViewModel_Factory implements Factory<ChatDetailViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<FriendsRepository> friendsRepositoryProvider;

  private final Provider<ApiService> apiServiceProvider;

  // Saved state is injected like any other dependency, so the handle is fetched on each get()
  // rather than kept by the factory.
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ChatDetailViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider,
      Provider<ApiService> apiServiceProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.friendsRepositoryProvider = friendsRepositoryProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatDetailViewModel get() {
    // Providers are queried in the order chat repository, friends repository, API service, saved
    // state, which matches the constructor; each call yields a distinct view model.
    return newInstance(chatRepositoryProvider.get(), friendsRepositoryProvider.get(), apiServiceProvider.get(), savedStateHandleProvider.get());
  }

  // Only stores the providers; none is queried until get().
  public static ChatDetailViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider,
      Provider<ApiService> apiServiceProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatDetailViewModel_Factory(chatRepositoryProvider, friendsRepositoryProvider, apiServiceProvider, savedStateHandleProvider);
  }

  // Builds from values already in hand, with no provider involved.
  public static ChatDetailViewModel newInstance(ChatRepository chatRepository,
      FriendsRepository friendsRepository, ApiService apiService,
      SavedStateHandle savedStateHandle) {
    return new ChatDetailViewModel(chatRepository, friendsRepository, apiService, savedStateHandle);
  }
}
