package com.ixdaro.tech.logging.logback.spring.api;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixdaro.tech.logging.common.internal.MdcConstants;

import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Logback converter to set the good user name on user logged on application logs.
 *
 * <p>Not part of the stable atoti-tech-logging API.
 */
public final class LogUserConverter extends ClassicConverter {

  /**
   * Returns the user name of the current authentication if any. Else checks if the user name is
   * provided through {@link MdcConstants#USER_NAME_MDC_PROP}
   *
   * @param event The event
   * @return The user name of the current thread or if not set, {@link
   *     MdcConstants#NO_USER_DEFAULT}
   */
  @Override
  public String convert(final ILoggingEvent event) {
    // Spring Security holds this context per thread by default, so it describes the thread
    // formatting the event.
    final SecurityContext ctx = SecurityContextHolder.getContext();
    final Authentication auth = ctx.getAuthentication();

    String user;
    // An authenticated user always takes precedence over a user name placed in the MDC.
    if (auth == null) {
      user = MDC.get(MdcConstants.USER_NAME_MDC_PROP);
      // A null or empty MDC value both become NO_USER_DEFAULT, so this converter never returns an
      // empty user from the MDC path.
      if (isEmpty(user)) {
        user = MdcConstants.NO_USER_DEFAULT;
      }
    } else {
      user = auth.getName();
    }
    return user;
  }

  /**
   * Check if a string is null or empty.
   *
   * @param string the CharSequence to check
   * @return {@code true} if the string is null or empty
   */
  private static boolean isEmpty(final String string) {
    return string == null || string.isEmpty();
  }
}
