/*
 * Checks the order in which IxdaRoPropertyRegistry resolves a key. A value set in the registry
 * wins over a JVM system property, which wins over the property's own default, which wins over the
 * default passed to the call. Typed getters trim string values before parsing, and the required
 * getters throw when nothing resolves. System properties are shared by the whole process, so the
 * after-each hook clears the two keys the tests use.
 */
package com.ixdaro.tech.core.internal.properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 19: typed reads of property keys, in their resolution order. */
class IxdaRoPropertyRegistryTest {

  /** A property with a default value, which no catalogue entry has. */
  private record DefaultedProperty(String getKey, Object getDefaultValue)
      implements IIxdaRoProperty {}

  /**
   * The first read returns the caller's default of 128 when nothing is set, so this property
   * brings no default of its own.
   */
  private static final IxdaRoProperty CHUNK_SIZE = IxdaRoProperty.DEFAULT_CHUNK_SIZE_PROPERTY;

  /**
   * A new registry per test keeps set values from carrying over; system properties do carry over,
   * hence the cleanup.
   */
  private final IxdaRoPropertyRegistry registry = new IxdaRoPropertyRegistry();

  @AfterEach
  void clearSystemProperties() {
    System.clearProperty(CHUNK_SIZE.getKey());
    System.clearProperty("test.defaulted");
  }

  @Test
  void resolvesSetValueThenSystemPropertyThenDefaults() {
    assertThat(registry.getInteger(CHUNK_SIZE, 128)).isEqualTo(128);

    // The padded string is trimmed before parsing, and getString returns the trimmed text as well.
    System.setProperty(CHUNK_SIZE.getKey(), " 256 ");
    assertThat(registry.getInteger(CHUNK_SIZE, 128)).isEqualTo(256);
    assertThat(registry.getString(CHUNK_SIZE, "none")).isEqualTo("256");

    registry.set(CHUNK_SIZE, 512);
    // Setting null does not remove the 512; only clear does, after which the system property value
    // 256 shows through.
    registry.set(CHUNK_SIZE, null);
    assertThat(registry.getRequiredInteger(CHUNK_SIZE)).isEqualTo(512);
    registry.clear(CHUNK_SIZE);
    assertThat(registry.getLong(CHUNK_SIZE, 1L)).isEqualTo(256L);

    final DefaultedProperty defaulted = new DefaultedProperty("test.defaulted", 2.5d);
    assertThat(registry.getDouble(defaulted, 9d)).isEqualTo(2.5d);
    System.setProperty("test.defaulted", "3.5");
    assertThat(registry.getRequiredDouble(defaulted)).isEqualTo(3.5d);
  }

  @Test
  void typedReadsParseStrings() {
    registry.set(CHUNK_SIZE, " true ");
    assertThat(registry.getRequiredBoolean(CHUNK_SIZE)).isTrue();
    assertThat(registry.getRequiredString(CHUNK_SIZE)).isEqualTo("true");
    // 12345678901 exceeds Integer.MAX_VALUE (2147483647), so it reads as a long, but getInteger
    // throws NumberFormatException instead of overflowing.
    registry.set(CHUNK_SIZE, "12345678901");
    assertThat(registry.getRequiredLong(CHUNK_SIZE)).isEqualTo(12_345_678_901L);
    assertThatThrownBy(() -> registry.getInteger(CHUNK_SIZE, 1))
        .isInstanceOf(NumberFormatException.class);
  }

  @Test
  void requiredReadsFailWhenNothingIsSet() {
    assertThat(registry.getBoolean(CHUNK_SIZE, true)).isTrue();
    // The default given to getBoolean is not stored, so the required read after it still finds
    // nothing and names the key in its error.
    assertThatThrownBy(() -> registry.getRequiredString(CHUNK_SIZE))
        .isInstanceOf(IllegalStateException.class)
        .hasMessageContaining(CHUNK_SIZE.getKey());
  }

  @Test
  void defaultOfTheWrongTypeIsRefused() {
    final DefaultedProperty defaulted = new DefaultedProperty("test.defaulted", Boolean.TRUE);
    // A Boolean default cannot serve an integer read; the registry fails with ClassCastException
    // instead of converting it.
    assertThatThrownBy(() -> registry.getInteger(defaulted, 1))
        .isInstanceOf(ClassCastException.class);
  }
}
