package com.ixdaro.tech.core.avinternal.contributions;

import java.util.Set;

/** Contributes plugin implementations; found through {@link java.util.ServiceLoader}. */
public interface IRegistryContributor {

  /**
   * Returns the plugin implementations this contributor provides.
   *
   * @return the contributions
   */
  Set<IPluginValueContribution> getPluginValueContributions();
}
