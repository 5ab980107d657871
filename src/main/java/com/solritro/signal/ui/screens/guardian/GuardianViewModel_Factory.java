/*
 * Builds GuardianViewModel instances for the dependency graph. The stored providers supply a
 * signal repository and a friends repository, get() resolves them, and newInstance passes both to
 * the view model constructor. create() wires the two providers in.
 */
package com.solritro.signal.ui.screens.guardian;

import com.solritro.signal.data.repository.FriendsRepository;
import com.solritro.signal.data.repository.SignalRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GuardianViewModel_Factory implements Factory<GuardianViewModel> {
  private final Provider<SignalRepository> signalRepositoryProvider;

  private final Provider<FriendsRepository> friendsRepositoryProvider;

  public GuardianViewModel_Factory(Provider<SignalRepository> signalRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider) {
    this.signalRepositoryProvider = signalRepositoryProvider;
    this.friendsRepositoryProvider = friendsRepositoryProvider;
  }

  @Override
  public GuardianViewModel get() {
    // Every call resolves both providers again and builds a new view model. The arguments must
    // stay in the constructor's order: signal repository first, then friends repository.
    return newInstance(signalRepositoryProvider.get(), friendsRepositoryProvider.get());
  }

  public static GuardianViewModel_Factory create(
      Provider<SignalRepository> signalRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider) {
    return new GuardianViewModel_Factory(signalRepositoryProvider, friendsRepositoryProvider);
  }

  public static GuardianViewModel newInstance(SignalRepository signalRepository,
      FriendsRepository friendsRepository) {
    return new GuardianViewModel(signalRepository, friendsRepository);
  }
}
