package com.ixdaro.tech.core.avinternal.contributions;

/** An implementation class contributed for a plugin type. */
public interface IPluginValueContribution {

  /**
   * Returns the plugin type the implementation is contributed for.
   *
   * @return the plugin type
   */
  Class<?> pluginType();

  /**
   * Returns the contributed implementation class.
   *
   * @return the implementation class
   */
  Class<?> implementation();
}
