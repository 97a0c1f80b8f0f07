// Stand-in for the Spring plugin registry of the application that loads plugins (the host cannot
// be had here).
package com.ixdaro.atoti.server.base.private_.spring.plugins;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The registered Spring source plugins. */
public final class SpringSourcePluginRegistry {

  private static final Set<SpringSourcePlugin> PLUGINS = new CopyOnWriteArraySet<>();

  private SpringSourcePluginRegistry() {}

  /**
   * Registers a plugin.
   *
   * @param plugin the plugin
   */
  public static void register(final SpringSourcePlugin plugin) {
    PLUGINS.add(plugin);
  }

  /**
   * Removes a plugin.
   *
   * @param plugin the plugin
   */
  public static void clear(final SpringSourcePlugin plugin) {
    PLUGINS.remove(plugin);
  }

  /**
   * Returns the registered plugins.
   *
   * @return the plugins, in registration order
   */
  public static List<SpringSourcePlugin> getPlugins() {
    return List.copyOf(PLUGINS);
  }
}
