package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Property registry resolving a value from, in order: the value given to {@link #set}, the JVM
 * system property named by the key, the property's default value, the explicit default given to
 * the getter. String values are trimmed and parsed; other values must have the type asked for,
 * else a {@link ClassCastException} is thrown.
 */
public class IxdaRoPropertyRegistry implements IIxdaRoPropertyRegistry {

  /** Values set through {@link #set}, by property key; not persisted. */
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  @Override
  public String getString(final IIxdaRoProperty property, final String defaultValue) {
    final String value = read(property, String.class, Function.identity());
    return value == null ? defaultValue : value;
  }

  @Override
  public String getRequiredString(final IIxdaRoProperty property) {
    return required(property, read(property, String.class, Function.identity()));
  }

  @Override
  public boolean getBoolean(final IIxdaRoProperty property, final boolean defaultValue) {
    final Boolean value = read(property, Boolean.class, Boolean::parseBoolean);
    return value == null ? defaultValue : value;
  }

  @Override
  public boolean getRequiredBoolean(final IIxdaRoProperty property) {
    return required(property, read(property, Boolean.class, Boolean::parseBoolean));
  }

  @Override
  public int getInteger(final IIxdaRoProperty property, final int defaultValue) {
    final Integer value = read(property, Integer.class, Integer::parseInt);
    return value == null ? defaultValue : value;
  }

  @Override
  public int getRequiredInteger(final IIxdaRoProperty property) {
    return required(property, read(property, Integer.class, Integer::parseInt));
  }

  @Override
  public double getDouble(final IIxdaRoProperty property, final double defaultValue) {
    final Double value = read(property, Double.class, Double::parseDouble);
    return value == null ? defaultValue : value;
  }

  @Override
  public double getRequiredDouble(final IIxdaRoProperty property) {
    return required(property, read(property, Double.class, Double::parseDouble));
  }

  @Override
  public long getLong(final IIxdaRoProperty property, final long defaultValue) {
    final Long value = read(property, Long.class, Long::parseLong);
    return value == null ? defaultValue : value;
  }

  @Override
  public long getRequiredLong(final IIxdaRoProperty property) {
    return required(property, read(property, Long.class, Long::parseLong));
  }

  @Override
  public void set(final IIxdaRoProperty property, final @Nullable Object value) {
    if (value != null) {
      values.put(property.getKey(), value);
    }
  }

  @Override
  public void clear(final IIxdaRoProperty property) {
    values.remove(property.getKey());
  }

  /** The resolved value of a property, trimmed and parsed when a string, or null if unset. */
  private <T> @Nullable T read(
      final IIxdaRoProperty property, final Class<T> type, final Function<String, T> parser) {
    Object value = values.get(property.getKey());
    if (value == null) {
      value = System.getProperty(property.getKey());
    }
    if (value == null) {
      value = property.getDefaultValue();
    }
    if (value instanceof String string) {
      return parser.apply(string.trim());
    }
    return type.cast(value);
  }

  private static <T> T required(final IIxdaRoProperty property, final @Nullable T value) {
    if (value == null) {
      throw new IllegalStateException("The property " + property.getKey() + " is not set.");
    }
    return value;
  }
}
