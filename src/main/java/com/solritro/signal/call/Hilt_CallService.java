/*
 * Wires CallService into dependency injection: onCreate calls inject, which builds the component
 * manager on first use. inject then takes the service component from that manager and passes this
 * service to its injector only once.
 */
package com.solritro.signal.call;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of CallService: injects it from ServiceC in onCreate, before its own body runs.
 */
public abstract class Hilt_CallService extends Service implements GeneratedComponentManagerHolder {
  /**
   * Together with the lock below, this gives double-checked lazy creation, so at most one manager
   * is ever assigned per service.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Runs before super.onCreate so injected fields are set before any subclass code that follows
    // its super call.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((CallService_GeneratedInjector) this.generatedComponent()).injectCallService(UnsafeCasts.<CallService>unsafeCast(this));
    }
  }
}
