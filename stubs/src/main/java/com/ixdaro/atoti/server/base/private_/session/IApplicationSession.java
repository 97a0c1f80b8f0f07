// Stand-in for the application session of the application that loads plugins (the host cannot be
// had here).
package com.ixdaro.atoti.server.base.private_.session;

/** The session of the application. */
public interface IApplicationSession {

  /**
   * Returns the configuration of the application.
   *
   * @return the configuration
   */
  ApplicationConfig config();
}
