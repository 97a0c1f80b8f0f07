// Stand-in for the configuration of the application that loads plugins (the host cannot be had
// here).
package com.ixdaro.atoti.server.base.private_.session;

import com.ixdaro.atoti.application.internal.configuration.ContentServerConfig;

/** The configuration of the application. */
public class ApplicationConfig {

  /** The content server the application uses, if any. */
  public ContentServerConfig contentServerConfig;
}
