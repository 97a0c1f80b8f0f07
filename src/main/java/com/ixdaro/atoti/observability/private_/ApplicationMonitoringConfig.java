/*
 * Spring configuration that loads only under the "application-monitoring" profile, importing the
 * logging configuration and optionally defining a watchdog for blocked threads.
 */
package com.ixdaro.atoti.observability.private_;

import com.ixdaro.tech.logging.logback.spring.private_.LoggingConfig;
import com.ixdaro.tech.observability.internal.health.BlockedThreadWatchdog;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

/** Configuration for application monitoring (matching the Spring Boot profile). */
@Configuration
@Import(LoggingConfig.class)
@Profile(ApplicationMonitoringConfig.MONITORING_PROFILE)
public class ApplicationMonitoringConfig {

  /**
   * ObservabilityPlugin also reads this name from spring.profiles.active to decide whether to add
   * a Prometheus registry.
   */
  public static final String MONITORING_PROFILE = "application-monitoring";

  /**
   * The bean exists only when the property is exactly "true", so a missing property means no
   * watchdog; the scan interval defaults to 60000 ms.
   */
  @Bean
  @ConditionalOnProperty(
      value = "atoti.server.monitoring.blockedThreadWatchdog.enabled",
      havingValue = "true")
  public BlockedThreadWatchdog blockedThreadWatchdog(
      @Value("${atoti.server.monitoring.blockedThreadWatchdog.scanIntervalMs:60000}")
          long scanIntervalMs) {
    return new BlockedThreadWatchdog(scanIntervalMs);
  }
}
