// Stand-in for the core session of the application that loads plugins (the host cannot be had
// here).
package com.ixdaro.atoti.application.internal;

/** The core session of the application. */
public interface ICoreSession {

  /**
   * Tells whether the application runs under a community licence.
   *
   * @return whether the licence is a community one
   */
  boolean isCommunityLicense();
}
