package com.ixdaro.tech.logging.common.internal.backend;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link java.util.logging}-specific implementation of {@link LoggingBackendInspector}.
 *
 * <p>Checks if a logger's level differs from the default {@link Level#INFO}.
 */
public final class JulInspector implements LoggingBackendInspector {

  private static final Level DEFAULT_LEVEL = Level.INFO;

  @Override
  public boolean isExplicitlyConfigured(String loggerName) {
    // getLevel returns null when the level is inherited from a parent.
    Level level = Logger.getLogger(loggerName).getLevel();
    // A level set to INFO counts as not configured, because it cannot be told apart from the
    // default.
    return level != null && level != DEFAULT_LEVEL;
  }
}
