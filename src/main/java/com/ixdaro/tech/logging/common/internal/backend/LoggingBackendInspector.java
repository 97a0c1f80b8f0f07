package com.ixdaro.tech.logging.common.internal.backend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal strategy for inspecting a specific SLF4J logging backend.
 *
 * <p>Provides backend-specific logic to determine whether a logger is explicitly configured.
 *
 * <p>Used internally by {@link com.ixdaro.tech.logging.common.internal.LoggerSwitcher} to
 * enable safe migration of renamed loggers.
 */
public interface LoggingBackendInspector {
  /**
   * Returns whether a logger name is explicitly configured.
   *
   * @param loggerName the name of the logger to inspect
   * @return {@code true} if explicitly configured, {@code false} otherwise
   */
  boolean isExplicitlyConfigured(String loggerName);

  /**
   * Interface field, hence implicitly public static final.
   */
  Logger LOGGER = LoggerFactory.getLogger(LoggingBackendInspector.class);

  /**
   * Factory method that selects the appropriate inspector based on the active SLF4J backend.
   *
   * <p>If an inspector cannot be initialized, a warning is logged and {@link JulInspector} is used as a fallback.
   *
   * @return the selected {@link LoggingBackendInspector} instance
   */
  static LoggingBackendInspector detect() {
    // Matched by exact class name, so a subclass or wrapper of a supported factory ends up on the
    // JUL fallback.
    String factoryClassName = LoggerFactory.getILoggerFactory().getClass().getName();
    try {
      return switch (factoryClassName) {
        case "ch.qos.logback.classic.LoggerContext" -> new LogbackInspector();
        case "org.apache.logging.slf4j.Log4jLoggerFactory" -> new Log4jInspector();
        // Any unmatched backend uses JUL levels, even one that does not route through
        // java.util.logging.
        default -> new JulInspector(); // fallback to JUL (covers "java.util.logging...")
      };
    } catch (ReflectiveOperationException e) {
      LOGGER.warn(
          "Failed to initialize inspector for SLF4J backend '{}'. Falling back to java.util.logging.",
          factoryClassName,
          e);
      // Only reflective setup failures are caught here. Other exceptions propagate to
      // LoggerSwitcher's class initialisation.
      return new JulInspector();
    }
  }

}
