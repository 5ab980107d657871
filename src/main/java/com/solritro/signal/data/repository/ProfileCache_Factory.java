/*
 * Makes ProfileCache objects, which need no dependencies; create returns one shared factory held
 * lazily in InstanceHolder, while get and newInstance each return a new cache.
 */
package com.solritro.signal.data.repository;

import dagger.internal.Factory;

public final class ProfileCache_Factory implements Factory<ProfileCache> {
  @Override
  public ProfileCache get() {
    return newInstance();
  }

  public static ProfileCache_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ProfileCache newInstance() {
    return new ProfileCache();
  }

  private static final class InstanceHolder {
    private static final ProfileCache_Factory INSTANCE = new ProfileCache_Factory();
  }
}
