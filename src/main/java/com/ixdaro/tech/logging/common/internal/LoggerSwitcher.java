package com.ixdaro.tech.logging.common.internal;

import com.ixdaro.tech.logging.common.internal.backend.LoggingBackendInspector;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables safe migration of renamed SLF4J loggers.
 *
 * <p>Each SLF4J logger should have a single responsibility. When a single logger handles multiple unrelated concerns, it becomes difficult for users to configure logging settings for each concern independently.
 *
 * <p>When splitting such a monolithic logger into multiple specialized ones, it is important to provide a way for users to keep their existing setup. This helps avoid surprising behavior change during migration.
 *
 * <p>To support this, each new logger is introduced under a stable and descriptive name. At the same time, the former single logger is preserved to handle the new specialized concern. When a user explicitly configures it, this logger is used instead.
 *
 * <p>For example:
 *
 * <pre>{@code
 *   // Before change:
 *   Logger logger = LoggerFactory.getLogger("atoti.server.tech");
 *
 *   // Target state:
 *   Logger safeLogger = LoggerSwitcher.select(
 *           LoggerFactory.getLogger("atoti.server.tech.logging.something.one"),
 *           LoggerFactory.getLogger("atoti.server.tech")
 *           // OR a more generic candidates list:
 *           // List.of(
 *           //    LoggerFactory.getLogger("atoti.server.tech.logging.something.one"),
 *           //    LoggerFactory.getLogger("atoti.server.tech.logging.something"),
 *           //    LoggerFactory.getLogger("atoti.server.tech")
 *           // )
 *   );
 * }</pre>
 */
public final class LoggerSwitcher {

  /**
   * Public so other code can refer to the category this class uses for its own migration warnings.
   */
  public static final String LOGGER_NAME = "atoti.server.tech.logging";
  private static final Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);
  /**
   * Detected once, at class initialisation. A backend that is swapped or reconfigured later is
   * only seen through whatever the chosen inspector reads on each call.
   */
  private static final LoggingBackendInspector INSPECTOR = LoggingBackendInspector.detect();
  /**
   * Concurrent set, so callers on different threads still produce at most one warning per legacy
   * name for the life of the JVM.
   */
  private static final Set<String> WARNED_LOGGERS = ConcurrentHashMap.newKeySet();

  private LoggerSwitcher() {}

  /**
   * Selects the most appropriate logger based on explicit configurations.
   *
   * <p>If {@code newLogger} is explicitly configured, it is returned. Otherwise, the first explicitly
   * configured logger among {@code oldLoggers} is used instead, and a one-time warning is logged for it.
   *
   * <p>If no logger is explicitly configured, {@code newLogger} is returned by default.
   *
   * @param newLogger the new logger to use by default
   * @param oldLoggers ordered candidate loggers (fallbacks)
   * @return the resolved logger
   */
  public static Logger select(Logger newLogger, Collection<Logger> oldLoggers) {
    // Copies the collection into an array in iteration order. That order decides which fallback
    // wins, so pass an ordered collection such as a List.
    return select(newLogger, oldLoggers.toArray(Logger[]::new));
  }

  /**
   * Selects the most appropriate logger based on explicit configurations.
   *
   * <p>If {@code newLogger} is explicitly configured, it is returned. Otherwise, the first explicitly
   * configured logger among {@code oldLoggers} is used instead, and a one-time warning is logged for it.
   *
   * <p>If no logger is explicitly configured, {@code newLogger} is returned by default.
   *
   * @param newLogger the new logger to use by default
   * @param oldLoggers ordered candidate loggers (fallbacks)
   * @return the resolved logger
   */
  public static Logger select(Logger newLogger, Logger... oldLoggers) {
    // The new name always wins when it is configured, even if legacy names are configured too. No
    // warning is logged in that case.
    if (INSPECTOR.isExplicitlyConfigured(newLogger.getName())) {
      return newLogger;
    }

    // Candidates are checked in array order and the first configured one wins. With an empty
    // array, this loop is skipped and the new logger is returned.
    for (Logger oldLogger : oldLoggers) {
      if (INSPECTOR.isExplicitlyConfigured(oldLogger.getName())) {
        warnLegacyLoggerOnce(oldLogger.getName(), newLogger.getName());
        return oldLogger;
      }
    }

    return newLogger;
  }

  /**
   * Logs a one-time warning indicating that a legacy logger is still explicitly configured.
   *
   * <p>This warning helps users understand that their existing custom logging configuration
   * targets a now-deprecated logger and should be migrated to the replacement.
   *
   * <p>The warning is emitted only once per legacy logger.
   *
   * @param oldLoggerName the name of the legacy logger still in use
   * @param newLoggerName the name of the logger that should be used instead
   */
  private static void warnLegacyLoggerOnce(String oldLoggerName, String newLoggerName) {
    // add returns true only for the first caller with this name, so the warning is logged once
    // even under concurrent selection.
    if (WARNED_LOGGERS.add(oldLoggerName)) {
      LOGGER.warn(
          "Legacy logger '{}' is still explicitly configured. Please migrate your logging configuration to use '{}' instead.",
          oldLoggerName,
          newLoggerName);
    }
  }
}
