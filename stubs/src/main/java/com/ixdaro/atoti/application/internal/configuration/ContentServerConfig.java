// Stand-in for the content server configuration of the application that loads plugins (the host
// cannot be had here).
package com.ixdaro.atoti.application.internal.configuration;

/** Where the content server stores its content. */
public class ContentServerConfig {

  /** URL of the content server's store. */
  public String url;

  /** JDBC driver class, for a JDBC store. */
  public String jdbcDriverClass;

  /**
   * Tells whether the content server stores its content through JDBC.
   *
   * @return whether the URL is a JDBC URL
   */
  public boolean isJdbc() {
    return url != null && url.startsWith("jdbc:");
  }
}
