/*
 * Tests the logback converters that fill the instance, thread and user fields of the log pattern.
 * The instance name comes from the property LoggingConfig reads, and it defaults to "atoti". The
 * thread name in the MDC overrides the event's own thread name. The authenticated user wins over
 * the MDC user, which wins over the no-user default. A fresh event is built for each test, and the
 * MDC and security context are cleared after each test.
 */
package com.ixdaro.tech.logging.logback;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.ixdaro.tech.logging.common.internal.MdcConstants;
import com.ixdaro.tech.logging.logback.api.LogInstanceConverter;
import com.ixdaro.tech.logging.logback.api.LogThreadConverter;
import com.ixdaro.tech.logging.logback.spring.api.LogUserConverter;
import com.ixdaro.tech.logging.logback.spring.private_.LoggingConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** Job 17: the logback converters of the host's log pattern. */
class LogConvertersTest {

  /**
   * JUnit builds a new test instance per test, so the thread name set on this event in one test
   * does not leak into another.
   */
  private final LoggingEvent event =
      new LoggingEvent(
          "test",
          ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("converters"),
          Level.INFO,
          "message",
          null,
          null);

  /**
   * Both the MDC and the security context are bound to the thread, so values left in them would
   * change the converters' output in later tests.
   */
  @AfterEach
  void clear() {
    MDC.clear();
    SecurityContextHolder.clearContext();
  }

  @Test
  void instanceNameIsTheNodeNameSetByLoggingConfig() {
    // The converter is created inside `run`, while the context that set the node name is still
    // live.
    new ApplicationContextRunner()
        .withUserConfiguration(LoggingConfig.class)
        .withPropertyValues("atoti.server.node.instance.name=node-7")
        .run(context -> assertThat(new LogInstanceConverter().convert(event)).isEqualTo("node-7"));
    // When the property is absent, the converter answers the default "atoti".
    new ApplicationContextRunner()
        .withUserConfiguration(LoggingConfig.class)
        .run(context -> assertThat(new LogInstanceConverter().convert(event)).isEqualTo("atoti"));
  }

  @Test
  void threadIsTheMdcThreadNameWhenSet() {
    // No MDC thread name is set yet, so the converter uses the event's thread name.
    event.setThreadName("worker-1");
    assertThat(new LogThreadConverter().convert(event)).isEqualTo("worker-1");

    // The MDC value takes precedence over the event's thread name.
    MDC.put(MdcConstants.THREAD_NAME_MDC_PROP, "query-42");
    assertThat(new LogThreadConverter().convert(event)).isEqualTo("query-42");
  }

  @Test
  void userIsTheAuthenticatedOneElseTheMdcOneElseNoUser() {
    final LogUserConverter converter = new LogUserConverter();
    assertThat(converter.convert(event)).isEqualTo(MdcConstants.NO_USER_DEFAULT);
    // An empty MDC user is treated as absent.
    MDC.put(MdcConstants.USER_NAME_MDC_PROP, "");
    assertThat(converter.convert(event)).isEqualTo(MdcConstants.NO_USER_DEFAULT);

    MDC.put(MdcConstants.USER_NAME_MDC_PROP, "alice");
    assertThat(converter.convert(event)).isEqualTo("alice");

    // The authenticated principal "bob" wins over the MDC user "alice".
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("bob", null));
    assertThat(converter.convert(event)).isEqualTo("bob");
  }
}
