/*
 * Builds EmergencyViewModel instances for the dependency graph. The stored providers supply a
 * signal repository and a friends repository, get() resolves them, and newInstance passes both to
 * the view model constructor. create() wires the two providers in.
 */
package com.solritro.signal.ui.screens.emergency;

import com.solritro.signal.data.repository.FriendsRepository;
import com.solritro.signal.data.repository.SignalRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EmergencyViewModel_Factory implements Factory<EmergencyViewModel> {
  private final Provider<SignalRepository> signalRepositoryProvider;

  private final Provider<FriendsRepository> friendsRepositoryProvider;

  public EmergencyViewModel_Factory(Provider<SignalRepository> signalRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider) {
    this.signalRepositoryProvider = signalRepositoryProvider;
    this.friendsRepositoryProvider = friendsRepositoryProvider;
  }

  @Override
  public EmergencyViewModel get() {
    // Every call resolves both providers again and builds a new view model. The arguments must
    // stay in the constructor's order: signal repository first, then friends repository.
    return newInstance(signalRepositoryProvider.get(), friendsRepositoryProvider.get());
  }

  public static EmergencyViewModel_Factory create(
      Provider<SignalRepository> signalRepositoryProvider,
      Provider<FriendsRepository> friendsRepositoryProvider) {
    return new EmergencyViewModel_Factory(signalRepositoryProvider, friendsRepositoryProvider);
  }

  public static EmergencyViewModel newInstance(SignalRepository signalRepository,
      FriendsRepository friendsRepository) {
    return new EmergencyViewModel(signalRepository, friendsRepository);
  }
}
