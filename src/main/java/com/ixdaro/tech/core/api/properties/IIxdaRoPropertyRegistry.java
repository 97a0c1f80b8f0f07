package com.ixdaro.tech.core.api.properties;

import org.jspecify.annotations.Nullable;

/* cSpell:disable */

/**
 * Interface centralizing all the methods used to deal with configuration properties.<br>
 *
 * <p>The goal of this interface is to register all the possible properties handled by IxdaRo
 * applications in the same place. It sets a convenient abstraction of all the property resolution
 * logic. From public API point of view, properties are identified by an {@link
 * IIxdaRoProperty}. This makes property access more consistent and less breaking-change prone.
 *
 * <p>All the properties must be identified by a non-empty key, describe with the {@link
 * IIxdaRoProperty#getKey()} method. Key should be prefixed by the name of the project which
 * introduces them, e.g "activepivot.", "activemonitor.", ... Properties can have a default value
 * associated by implementing the {@link IIxdaRoProperty#getDefaultValue()} method. Properties
 * that have no meaningful default value should return the {@code null} value.
 *
 * <p>Data type checking is done when retrieving a value (more precisely when retrieving the default
 * value since values are not cached). In case of an incoherent data type between the property
 * default value and the {@linkplain #getRequiredBoolean(IIxdaRoProperty) retriever method}, the
 * method will throw a {@code ClassCastException}.
 *
 * <p>Property value resolution is done in the following order: {@link IIxdaRoProperty#getKey()}
 * -> {@link IIxdaRoProperty#getDefaultValue()}.
 *
 * @see IxdaRoProperty
 */
public interface IIxdaRoPropertyRegistry {

  /**
   * Gets the string value of a property, the default value is used if no value has been set, or e.g
   * "" can be used if the property should be mandatory.<br>
   * The explicit default value is not used if a default value is defined in the property
   * definition.
   *
   * @param property the property to get the value of
   * @param defaultValue the default value of the property
   * @return the property value or the explicit default value if not set or the implicit default
   *     value if set.
   */
  String getString(IIxdaRoProperty property, String defaultValue);

  /**
   * Gets the string value of a required property, the system fails if no value has been set.<br>
   * The string value is trimmed and parsed.<br>
   * A null value is parsed as an empty string.
   *
   * @param property the property to get the value of
   * @return the property value or an empty string if not set
   * @throws IllegalStateException if the property has not been set
   */
  String getRequiredString(IIxdaRoProperty property) throws IllegalStateException;

  /**
   * Gets the boolean value of a property, the default value is used if no value has been set.<br>
   * The explicit default value is not used if a default value is defined in the property
   * definition.
   *
   * @param property the boolean property to get the value of
   * @param defaultValue the default value of the property
   * @return the property value or the explicit default value if not set or the implicit default
   *     value if set.
   */
  boolean getBoolean(IIxdaRoProperty property, boolean defaultValue);

  /**
   * Gets the boolean value of a required property, the system fails if no value has been set.<br>
   * The boolean value is trimmed and parsed.<br>
   * A null value is parsed as {@code false}.
   *
   * @param property the boolean property to get the value of
   * @return the property value or {@code false} if not set
   * @throws IllegalStateException if the property has not been set
   */
  boolean getRequiredBoolean(IIxdaRoProperty property) throws IllegalStateException;

  /**
   * Gets the integer value of a property, the default value is used if no value has been set.
   *
   * <p>Note that {@linkplain IIxdaRoProperty#getDefaultValue() default value} is not used if
   * the associated property has been defined with a {@code Double} or {@code Boolean} value.
   * Instead {@code NumberFormatException} is thrown.
   *
   * @param property the integer property to get the value of
   * @param defaultValue the default value of the property
   * @return the property value or the explicit default value if not set or the implicit default
   *     value if set.
   * @throws NumberFormatException if the string value is not an integer or is null
   */
  int getInteger(IIxdaRoProperty property, int defaultValue);

  /**
   * Gets the integer value of a required property, the system fails if no value has been set.<br>
   * The integer value is trimmed and parsed.<br>
   * A null value is parsed as 0.
   *
   * <p>Note that {@linkplain IIxdaRoProperty#getDefaultValue() default value} is not used if
   * the associated property has been defined with a {@code Double} or {@code Boolean} value.
   * Instead {@code NumberFormatException} is thrown.
   *
   * @param property the integer property to get the value of
   * @return the property value or 0 if not set
   * @throws IllegalStateException if the property has not been set
   * @throws NumberFormatException if the string value is not an integer
   */
  int getRequiredInteger(IIxdaRoProperty property) throws IllegalStateException;

  /**
   * Gets the double value of a property, the default value is used if no value has been set.
   *
   * <p>Note that {@linkplain IIxdaRoProperty#getDefaultValue() default value} is not used if
   * the associated property has been defined with a {@code Integer} or {@code Boolean} value.
   * Instead {@code NumberFormatException} is thrown.
   *
   * @param property the double property to get the value of
   * @param defaultValue the default value of the property
   * @return the property value or the explicit default value if not set or
   *         the implicit default value if set.
   * @throws NumberFormatException if the string value is not a double or is null
   */
  double getDouble(IIxdaRoProperty property, double defaultValue);

  /**
   * Gets the double value of a required property, the system fails if no value has been set.<br>
   * The double value is trimmed and parsed.<br>
   * A null value is parsed as 0.0.
   *
   * <p>Note that {@linkplain IIxdaRoProperty#getDefaultValue() default value} is not used if
   * the associated property has been defined with a {@code Integer} or {@code Boolean} value.
   * Instead {@code NumberFormatException} is thrown.
   *
   * @param property the double property to get the value of
   * @return the property value or 0.0 if not set
   * @throws IllegalStateException if the property has not been set
   */
  double getRequiredDouble(IIxdaRoProperty property) throws IllegalStateException;

  /**
   * Gets the long value of a property, the default value is used if no value has been set.
   *
   * <p>Note that {@linkplain IIxdaRoProperty#getDefaultValue() default value} is not used if
   * the associated property has been defined with a {@code Double} or {@code Boolean} value.
   * Instead {@code NumberFormatException} is thrown.
   *
   * @param property the long property to get the value of
   * @param defaultValue the default value of the property
   * @return the property value or the explicit default value if not set or
   *         the implicit default value if set.
   * @throws NumberFormatException if the string value is not a long or is null
   */
  long getLong(IIxdaRoProperty property, long defaultValue);

  /**
   * Gets the long value of a required property, the system fails if no value has been set.<br>
   * The long value is trimmed and parsed.<br>
   * A null value is parsed as 0L.
   *
   * <p>Note that {@linkplain IIxdaRoProperty#getDefaultValue() default value} is not used if
   * the associated property has been defined with a {@code Double} or {@code Boolean} value.
   * Instead {@code NumberFormatException} is thrown.
   *
   * @param property the long property to get the value of
   * @return the property value or 0L if not set
   * @throws IllegalStateException if the property has not been set
   */
  long getRequiredLong(IIxdaRoProperty property) throws IllegalStateException;

  /**
   * Sets the value of the given property to the object value given as argument.
   * The modification is not persisted and will be lost at the registry shutdown.
   * This method has no effect if the given object is given to be {@code null}.
   *
   * @param property The property to set
   * @param value    The new value to set
   */
  void set(IIxdaRoProperty property, @Nullable Object value);

  /**
   * Removes the overriding value of the given property key if there is some.
   *
   * @param property The property to reset to its default value
   * @apiNote Trying to clear a non-existent property has no effect.
   */
  void clear(IIxdaRoProperty property);
}
