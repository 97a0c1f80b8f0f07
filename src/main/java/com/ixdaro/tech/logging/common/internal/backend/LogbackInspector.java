/*
 * Reports a logger name as explicitly configured when its Logback logger has its own level. It
 * calls getLevel by reflection, looked up once in the constructor, which throws without Logback.
 */
package com.ixdaro.tech.logging.common.internal.backend;

import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

/**
 * Logback-specific implementation of {@link LoggingBackendInspector}.
 *
 * <p>Checks if the logger has a level explicitly set on it.
 */
@SuppressWarnings("PMD.AccessorMethodGeneration")
public final class LogbackInspector implements LoggingBackendInspector {

  private final Method getLevelMethod;

  @SuppressWarnings("PMD.UnnecessaryConstructor")
  public LogbackInspector() throws ClassNotFoundException, NoSuchMethodException {
    Class<?> logbackLoggerClass = Class.forName("ch.qos.logback.classic.Logger");
    getLevelMethod = logbackLoggerClass.getMethod("getLevel");
  }

  @Override
  public boolean isExplicitlyConfigured(String loggerName) {
    try {
      Object logger = LoggerFactory.getLogger(loggerName);
      // A null level means the logger only inherits its effective level from an ancestor.
      return getLevelMethod.invoke(logger) != null;
    } catch (ReflectiveOperationException e) {
      return false;
    }
  }
}
