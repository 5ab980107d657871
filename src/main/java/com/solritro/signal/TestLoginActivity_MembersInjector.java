/*
 * Fills TestLoginActivity's authRepository field. The provider passed in at construction is
 * stored, and its get method is called once for each injectMembers call.
 */
package com.solritro.signal;

import com.solritro.signal.data.repository.AuthRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TestLoginActivity_MembersInjector implements MembersInjector<TestLoginActivity> {
  private final Provider<AuthRepository> authRepositoryProvider;

  public TestLoginActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
  }

  public static MembersInjector<TestLoginActivity> create(
      Provider<AuthRepository> authRepositoryProvider) {
    return new TestLoginActivity_MembersInjector(authRepositoryProvider);
  }

  @Override
  public void injectMembers(TestLoginActivity instance) {
    // The repository is resolved at injection time, not when this injector is created, so a fresh
    // get happens for each injected activity.
    injectAuthRepository(instance, authRepositoryProvider.get());
  }

  // A plain field write that needs a non-private authRepository. Null is stored unchanged.
  public static void injectAuthRepository(TestLoginActivity instance,
      AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }
}
