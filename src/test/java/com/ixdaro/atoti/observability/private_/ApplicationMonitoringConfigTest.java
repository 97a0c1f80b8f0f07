/*
 * Starts ApplicationMonitoringConfig under the application-monitoring profile. It checks that the
 * BlockedThreadWatchdog bean exists only when its enabled property is true, and that it logs a
 * thread blocked on a monitor. The log is captured by a Logback ListAppender, attached to the
 * watchdog's logger before the context runs and detached afterwards.
 */
package com.ixdaro.atoti.observability.private_;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ixdaro.tech.observability.internal.health.BlockedThreadWatchdog;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** Job 14: under the monitoring profile, the watchdog reports blocked threads when enabled. */
class ApplicationMonitoringConfigTest {

  private final ApplicationContextRunner runner =
      new ApplicationContextRunner()
          .withUserConfiguration(ApplicationMonitoringConfig.class)
          .withPropertyValues("spring.profiles.active=application-monitoring");

  @Test
  void enabledWatchdogReportsThreadBlockedOnLock() {
    final ListAppender<ILoggingEvent> logs = new ListAppender<>();
    logs.start();
    // The cast holds only when Logback is the SLF4J backend.
    final Logger logger = (Logger) LoggerFactory.getLogger(BlockedThreadWatchdog.class);
    logger.addAppender(logs);
    final Object lock = new Object();
    runner
        .withPropertyValues(
            "atoti.server.monitoring.blockedThreadWatchdog.enabled=true",
            "atoti.server.monitoring.blockedThreadWatchdog.scanIntervalMs=20")
        .run(
            context -> {
              assertThat(context).hasSingleBean(BlockedThreadWatchdog.class);
              // The test thread holds the lock while the thread named waiter tries to enter it, so
              // waiter stays blocked for the whole sleep. The expected message names both threads.
              synchronized (lock) {
                new Thread(() -> { synchronized (lock) { lock.notify(); } }, "waiter").start();
                Thread.sleep(300);
              }
            });
    logger.detachAppender(logs);

    assertThat(logs.list)
        .anySatisfy(
            event -> assertThat(event.getFormattedMessage()).contains("'waiter'", "'main'"));
  }

  @Test
  void watchdogIsOffUnlessEnabled() {
    // When the enabled property is not set, the watchdog bean is not created.
    runner.run(context -> assertThat(context).doesNotHaveBean(BlockedThreadWatchdog.class));
  }
}
