/*
 * Contributes ObservabilityPlugin as an implementation of Plugin, so the plugin framework can
 * discover it.
 */
package com.ixdaro.atoti.observability.private_;

import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.observability.internal.ObservabilityPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // A single contribution mapping the Plugin type to ObservabilityPlugin.
    return Set.of(new PluginValueContribution(Plugin.class, ObservabilityPlugin.class));
  }
}
