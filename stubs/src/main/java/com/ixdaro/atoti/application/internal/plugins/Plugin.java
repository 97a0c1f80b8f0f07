// Stand-in for the plugin type of the application that loads plugins (the host cannot be had here).
package com.ixdaro.atoti.application.internal.plugins;

/** A plugin of the application. */
public interface Plugin {

  /**
   * Returns the key of the plugin.
   *
   * @return the key
   */
  String key();

  /**
   * Returns the name of the plugin.
   *
   * @return the name
   */
  String getName();

  /** Registers the plugin with the application. */
  void install();

  /** Unregisters the plugin from the application. */
  void uninstall();
}
