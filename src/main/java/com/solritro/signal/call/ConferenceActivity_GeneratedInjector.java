package com.solritro.signal.call;

/**
 * Implemented by the component that injects ConferenceActivity through this method.
 */
public interface ConferenceActivity_GeneratedInjector {
  void injectConferenceActivity(ConferenceActivity conferenceActivity);
}
