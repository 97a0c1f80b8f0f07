// Stand-in for the core plugin registry of the application that loads plugins (the host cannot be
// had here).
package com.ixdaro.atoti.application.private_.plugins;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The registered core plugins. */
public final class CorePluginRegistry {

  private static final Set<CorePlugin> PLUGINS = new CopyOnWriteArraySet<>();

  private CorePluginRegistry() {}

  /**
   * Registers a plugin.
   *
   * @param plugin the plugin
   */
  public static void register(final CorePlugin plugin) {
    PLUGINS.add(plugin);
  }

  /**
   * Removes a plugin.
   *
   * @param plugin the plugin
   */
  public static void clear(final CorePlugin plugin) {
    PLUGINS.remove(plugin);
  }

  /**
   * Returns the registered plugins.
   *
   * @return the plugins, in registration order
   */
  public static List<CorePlugin> getPlugins() {
    return List.copyOf(PLUGINS);
  }
}
