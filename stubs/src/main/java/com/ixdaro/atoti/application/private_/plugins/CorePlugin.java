// Stand-in for the core plugin type of the application that loads plugins (the host cannot be had
// here).
package com.ixdaro.atoti.application.private_.plugins;

import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.plugins.Plugin;

/** A plugin taking part in the application's start. */
public interface CorePlugin extends Plugin {

  /**
   * Called before the application starts.
   *
   * @param session the session of the application
   */
  void setup(ICoreSession session);

  /**
   * Called once the application has started.
   *
   * @param session the session of the application
   */
  void afterStart(ICoreSession session);

  /** Called once the application has started, after {@link #afterStart}. */
  void updateRegistry();
}
