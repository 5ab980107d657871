/*
 * Fills MainActivity's updateManager field. The provider passed in at construction is stored, and
 * its get method is called once on each injectMembers call.
 */
package com.solritro.signal;

import com.solritro.signal.data.repository.UpdateManager;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<UpdateManager> updateManagerProvider;

  public MainActivity_MembersInjector(Provider<UpdateManager> updateManagerProvider) {
    this.updateManagerProvider = updateManagerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<UpdateManager> updateManagerProvider) {
    return new MainActivity_MembersInjector(updateManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The value is fetched at injection time rather than at construction, so the UpdateManager is
    // resolved only when an activity is injected.
    injectUpdateManager(instance, updateManagerProvider.get());
  }

  // Assigns the field directly, so the field must not be private. A null argument is stored as is.
  public static void injectUpdateManager(MainActivity instance, UpdateManager updateManager) {
    instance.updateManager = updateManager;
  }
}
