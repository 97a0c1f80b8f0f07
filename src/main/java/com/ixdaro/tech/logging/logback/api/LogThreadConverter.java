package com.ixdaro.tech.logging.logback.api;

import ch.qos.logback.classic.pattern.ThreadConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixdaro.tech.logging.common.internal.MdcConstants;

import org.slf4j.MDC;

/**
 * Logback converter to set the good name on threads logged on application logs.
 *
 * <p>Not part of the stable atoti-tech-logging API.
 */
public final class LogThreadConverter extends ThreadConverter {

  /**
   * Returns the thread name set in the MDC if any, else the name of the event's thread.
   *
   * @param event The event
   * @return The thread name of the current thread
   */
  @Override
  public String convert(final ILoggingEvent event) {
    // Reads the MDC of the thread running the converter, not the event's own MDC property map.
    final String threadNameMdc = MDC.get(MdcConstants.THREAD_NAME_MDC_PROP);
    // An empty MDC value is treated like a missing one, so the real thread name is used instead.
    if (isNotEmpty(threadNameMdc)) {
      return threadNameMdc;
    }
    return super.convert(event);
  }

  /**
   * Check if a string is not null and not empty.
   *
   * @param cs the CharSequence to check, may be null
   * @return true if the CharSequence is not null and not empty
   */
  private static boolean isNotEmpty(final CharSequence cs) {
    return cs != null && !cs.isEmpty();
  }
}
