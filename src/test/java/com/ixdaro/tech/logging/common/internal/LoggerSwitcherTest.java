/*
 * Tests the choice `LoggerSwitcher.select` makes between a new logger and legacy loggers, and the
 * checks the JUL and Log4j inspectors use to decide whether a logger counts as configured. On
 * logback, the `configured` helper marks a logger as configured by giving it an explicit level.
 * The new logger wins when it is configured, and also when nothing is configured. A configured
 * legacy logger wins otherwise, and the switcher's own logger records one warning, which a list
 * appender captures.
 */
package com.ixdaro.tech.logging.common.internal;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ixdaro.tech.logging.common.internal.backend.JulInspector;
import com.ixdaro.tech.logging.common.internal.backend.Log4jInspector;

import java.util.List;

import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Job 16: the switcher picks the configured logger on each logging backend. */
class LoggerSwitcherTest {

  /**
   * The cast holds only while logback is the SLF4J binding. Setting an explicit DEBUG level is
   * what makes the switcher treat the name as configured.
   */
  private static Logger configured(final String name) {
    final Logger logger = LoggerFactory.getLogger(name);
    ((ch.qos.logback.classic.Logger) logger).setLevel(Level.DEBUG);
    return logger;
  }

  @Test
  void configuredNewLoggerWinsOnLogback() {
    final Logger newLogger = configured("switch.new.configured");
    final Logger legacy = configured("switch.legacy.too");

    // This logger is never given a level, so it inherits one and stays unconfigured.
    final Logger unconfigured = LoggerFactory.getLogger("switch.new.plain");

    // Both loggers are configured, so the new one is preferred.
    assertThat(LoggerSwitcher.select(newLogger, legacy)).isSameAs(newLogger);
    // Neither logger is configured, so the switcher falls back to the new logger rather than a
    // legacy one.
    assertThat(LoggerSwitcher.select(unconfigured, LoggerFactory.getLogger("switch.legacy.plain")))
        .isSameAs(unconfigured);
  }

  @Test
  void configuredLegacyLoggerIsChosenAndWarnedAboutOnce() {
    // A logback appender drops events until it is started.
    final ListAppender<ILoggingEvent> warnings = new ListAppender<>();
    warnings.start();
    final ch.qos.logback.classic.Logger switcherLogger =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(LoggerSwitcher.LOGGER_NAME);
    // The appender is attached to the switcher's own logger, so it captures only the switcher's
    // warnings.
    switcherLogger.addAppender(warnings);
    final Logger newLogger = LoggerFactory.getLogger("switch.new.unconfigured");
    final Logger unconfigured = LoggerFactory.getLogger("switch.legacy.unconfigured");
    final Logger legacy = configured("switch.legacy.configured");

    // The unconfigured legacy logger is skipped, and the first configured one is returned.
    assertThat(LoggerSwitcher.select(newLogger, List.of(unconfigured, legacy)))
        .isSameAs(legacy);
    // The varargs form gives the same answer as the list form for the same loggers.
    assertThat(LoggerSwitcher.select(newLogger, unconfigured, legacy)).isSameAs(legacy);
    // The appender is detached before asserting, so later logging cannot add to the list.
    switcherLogger.detachAppender(warnings);

    // Two selects of the same pair leave exactly one warning, and that warning quotes both logger
    // names.
    assertThat(warnings.list)
        .singleElement()
        .satisfies(
            warning ->
                assertThat(warning.getFormattedMessage())
                    .contains("'switch.legacy.configured'", "'switch.new.unconfigured'"));
  }

  @Test
  void julFallbackCountsOnlyLevelsOtherThanInfo() {
    // For JUL, a level counts as configuration only when it differs from INFO.
    final JulInspector inspector = new JulInspector();
    final java.util.logging.Logger fine = java.util.logging.Logger.getLogger("switch.jul.fine");
    fine.setLevel(java.util.logging.Level.FINE);
    // INFO is set explicitly on this logger, yet it still does not count.
    java.util.logging.Logger.getLogger("switch.jul.info").setLevel(java.util.logging.Level.INFO);

    assertThat(inspector.isExplicitlyConfigured("switch.jul.fine")).isTrue();
    assertThat(inspector.isExplicitlyConfigured("switch.jul.info")).isFalse();
    assertThat(inspector.isExplicitlyConfigured("switch.jul.unset")).isFalse();
  }

  @Test
  void log4jInspectorCountsOnlyLoggersOfTheConfiguration() throws Exception {
    // Configurator.setLevel adds a logger entry for exactly this name to the Log4j configuration.
    Configurator.setLevel("switch.log4j.configured", org.apache.logging.log4j.Level.DEBUG);
    final Log4jInspector inspector = new Log4jInspector();

    assertThat(inspector.isExplicitlyConfigured("switch.log4j.configured")).isTrue();
    // The child inherits DEBUG, but it has no entry of its own, so it does not count.
    assertThat(inspector.isExplicitlyConfigured("switch.log4j.configured.child")).isFalse();
  }
}
