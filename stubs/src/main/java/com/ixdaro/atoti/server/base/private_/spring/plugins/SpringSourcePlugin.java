// Stand-in for the Spring plugin type of the application that loads plugins (the host cannot be
// had here).
package com.ixdaro.atoti.server.base.private_.spring.plugins;

import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;

import java.util.List;
import java.util.Map;

/** A plugin adding sources and properties to the application's Spring context. */
public interface SpringSourcePlugin extends Plugin {

  /**
   * Returns the Spring sources the plugin adds.
   *
   * @param session the session of the application
   * @return the configuration classes to add
   */
  List<Class<?>> getAdditionalSources(IApplicationSession session);

  /**
   * Returns the Spring properties the plugin adds.
   *
   * @param session the session of the application
   * @return the properties to add
   */
  Map<String, String> getAdditionalSpringProperties(IApplicationSession session);
}
