package com.ixdaro.tech.logging.logback.api;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback converter to add the service name to structured tech logs.
 *
 * <p>Not part of the stable atoti-tech-logging API.
 */
public final class LogInstanceConverter extends ClassicConverter {

  /**
   * Shared by every converter instance in the JVM. It is null until setServiceName is called, and
   * the last call wins.
   */
  private static String SERVICE_NAME;

  /**
   * Returns the service name.
   *
   * @param event The event
   * @return The service name
   */
  @Override
  public String convert(final ILoggingEvent event) {
    // Ignores the event. Returns null if no service name has been set yet.
    return SERVICE_NAME;
  }

  /**
   * Sets the service name for later use. Should be called by the spring application instance.
   *
   * @param serviceName the service name
   */
  public static void setServiceName(String serviceName) {
    SERVICE_NAME = serviceName;
  }
}
