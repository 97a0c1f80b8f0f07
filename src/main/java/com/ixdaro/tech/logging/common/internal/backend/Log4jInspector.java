/*
 * Reports a logger name as explicitly configured when the active Log4j configuration's logger map
 * has that name as a key. The constructor resolves three Log4j methods by reflection once, so it
 * throws if a class or method is absent. Each check then chains them: the logger context, then its
 * configuration, then the map of configured loggers.
 */
package com.ixdaro.tech.logging.common.internal.backend;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Log4j2-specific implementation of {@link LoggingBackendInspector}.
 *
 * <p>Checks if the logger's name is already defined within the active configuration.
 *
 * <p>The Log4j classes are accessed through reflection.
 */
@SuppressWarnings("PMD.AccessorMethodGeneration")
public final class Log4jInspector implements LoggingBackendInspector {

  private final Method contextGetterMethod;
  private final Method configurationGetterMethod;
  private final Method loggersGetterMethod;

  @SuppressWarnings("PMD.UnnecessaryConstructor")
  public Log4jInspector() throws ClassNotFoundException, NoSuchMethodException {
    // org.apache.logging.log4j.LogManager.getContext(boolean currentContext)
    Class<?> logManagerClass = Class.forName("org.apache.logging.log4j.LogManager");
    contextGetterMethod = logManagerClass.getMethod("getContext", boolean.class);

    // org.apache.logging.log4j.core.LoggerContext.getConfiguration()
    Class<?> loggerContextClass = Class.forName("org.apache.logging.log4j.core.LoggerContext");
    configurationGetterMethod = loggerContextClass.getMethod("getConfiguration");

    // org.apache.logging.log4j.core.config.AbstractConfiguration.getLoggers()
    Class<?> configClass =
        Class.forName("org.apache.logging.log4j.core.config.AbstractConfiguration");
    loggersGetterMethod = configClass.getMethod("getLoggers");
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isExplicitlyConfigured(String loggerName) {
    try {
      // getContext is static, so the invocation target is null, and false is passed as its
      // currentContext argument.
      Object context = contextGetterMethod.invoke(null, false);
      Object configuration = configurationGetterMethod.invoke(context);
      Map<String, ?> loggers = (Map<String, ?>) loggersGetterMethod.invoke(configuration);
      // The match is on the exact name, so a name that only inherits from a parent entry is not
      // reported.
      return loggers.containsKey(loggerName);
    } catch (ReflectiveOperationException e) {
      // A reflective failure counts as not configured, so select moves on to the next candidate or
      // the new logger.
      return false;
    }
  }
}
