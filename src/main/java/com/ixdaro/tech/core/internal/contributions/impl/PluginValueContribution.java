package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;

/**
 * An implementation class contributed for a plugin type.
 *
 * @param pluginType the plugin type
 * @param implementation the implementation class
 */
public record PluginValueContribution(Class<?> pluginType, Class<?> implementation)
    implements IPluginValueContribution {}
