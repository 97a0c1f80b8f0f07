package com.ixdaro.tech.core.api.properties;

import org.jspecify.annotations.Nullable;

/**
 * A configuration property, identified by its key.
 *
 * @see IIxdaRoPropertyRegistry
 */
public interface IIxdaRoProperty {

  /**
   * Returns the key under which the property value is resolved.
   *
   * @return the non-empty key of the property
   */
  String getKey();

  /**
   * Returns the default value of the property.
   *
   * @return the default value, or {@code null} when the property has no meaningful default
   */
  default @Nullable Object getDefaultValue() {
    return null;
  }
}
