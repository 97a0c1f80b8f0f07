// Stand-in for the session of the application that loads plugins (the host cannot be had here).
// Its licence is a community one, always: a plugin that needs an enterprise licence is refused.
package com.ixdaro.stubs.server;

import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.configuration.ContentServerConfig;
import com.ixdaro.atoti.server.base.private_.session.ApplicationConfig;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;

/** The session handed to the plugins: a content server, and a community licence. */
public class StubSession implements ICoreSession, IApplicationSession {

  private final ApplicationConfig config = new ApplicationConfig();

  /**
   * Creates the session.
   *
   * @param contentServerUrl the URL of the content server's store
   * @param contentServerDriver the JDBC driver class of that store
   */
  public StubSession(final String contentServerUrl, final String contentServerDriver) {
    config.contentServerConfig = new ContentServerConfig();
    config.contentServerConfig.url = contentServerUrl;
    config.contentServerConfig.jdbcDriverClass = contentServerDriver;
  }

  @Override
  public boolean isCommunityLicense() {
    return true;
  }

  @Override
  public ApplicationConfig config() {
    return config;
  }
}
