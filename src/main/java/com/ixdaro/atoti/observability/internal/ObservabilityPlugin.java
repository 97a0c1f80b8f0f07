/*
 * Wires observability into the application as both a Spring-source plugin and a core plugin:
 * install registers it in both registries and uninstall clears both. As a Spring source it adds
 * fixed configuration classes and, for a JDBC content server, properties that point query history
 * at that same database. In the core lifecycle, setup rejects a community licence and sets the
 * default OpenTelemetry instance, afterStart hooks Logback into the effective instance, and
 * updateRegistry adds a Prometheus meter registry under the monitoring profile.
 */
package com.ixdaro.atoti.observability.internal;

import com.ixdaro.activepivot.server.spring.private_.config.ObservabilityConfig;
import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.configuration.ContentServerConfig;
import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePlugin;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.observability.private_.ApplicationMonitoringConfig;
import com.ixdaro.atoti.observability.private_.MicrometerTracingBridgeConfig;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePlugin;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.opentelemetry.instrumentation.logback.appender.v1_0.OpenTelemetryAppender;

import java.util.List;
import java.util.Map;

import org.springframework.boot.micrometer.tracing.opentelemetry.autoconfigure.OpenTelemetryTracingAutoConfiguration;

/** Enables Observability. */
public class ObservabilityPlugin implements SpringSourcePlugin, CorePlugin {

  /**
   * Returned by both key() and getName(), so the plugin has one identifier in both registries.
   */
  public static final String OBSERVABILITY_PLUGIN_KEY = "observability";

  /**
   * ApplicationMonitoringConfig is itself limited to the monitoring profile, so listing it here
   * has no effect unless that profile is active.
   */
  private static final List<Class<?>> OBSERVABILITY_SOURCES =
      List.of(
          ApplicationMonitoringConfig.class,
          ObservabilityConfig.class,
          MicrometerTracingBridgeConfig.class,
          OpenTelemetryTracingAutoConfiguration.class);

  private static final String QUERY_HISTORY_DATABASE_URL_PROPERTY =
      "atoti.server.query-history.database.hibernate.connection.url";

  private static final String QUERY_HISTORY_DATABASE_DRIVER_PROPERTY =
      "atoti.server.query-history.database.hibernate.connection.driver_class";

  private static final String QUERY_HISTORY_DATABASE_SCHEMA_GENERATION_PROPERTY =
      "atoti.server.query-history.database.hibernate.hbm2ddl.auto";

  /**
   * The containsKey guard keeps getProperty from returning null before contains is called; the
   * substring test accepts a list such as "dev,application-monitoring".
   */
  private static boolean isMonitoringActive() {
    return System.getProperties().containsKey("spring.profiles.active")
        && System.getProperty("spring.profiles.active")
            .contains(ApplicationMonitoringConfig.MONITORING_PROFILE);
  }

  @Override
  public String key() {
    return OBSERVABILITY_PLUGIN_KEY;
  }

  @Override
  public String getName() {
    return OBSERVABILITY_PLUGIN_KEY;
  }

  @Override
  public List<Class<?>> getAdditionalSources(IApplicationSession session) {
    return OBSERVABILITY_SOURCES;
  }

  @Override
  public Map<String, String> getAdditionalSpringProperties(IApplicationSession session) {
    final ContentServerConfig contentServerConfig = session.config().contentServerConfig;
    // Query history is enabled only for a JDBC content server, reusing its URL and driver, with
    // schema generation "update" so Hibernate creates or alters the tables; Map.of rejects nulls,
    // so both url and jdbcDriverClass must be set here.
    if (contentServerConfig != null && contentServerConfig.isJdbc()) {
      return Map.of(
          "atoti.server.query-history.enabled", "true",
          QUERY_HISTORY_DATABASE_URL_PROPERTY, contentServerConfig.url,
          QUERY_HISTORY_DATABASE_DRIVER_PROPERTY, contentServerConfig.jdbcDriverClass,
          QUERY_HISTORY_DATABASE_SCHEMA_GENERATION_PROPERTY, "update");
    }
    // With no content server config or a non-JDBC one, no query-history properties are
    // contributed.
    return Map.of();
  }

  @Override
  public void install() {
    // Both registrations are needed: one supplies the Spring sources and properties, the other
    // drives setup, afterStart and updateRegistry.
    SpringSourcePluginRegistry.register(this);
    CorePluginRegistry.register(this);
  }

  @Override
  public void uninstall() {
    SpringSourcePluginRegistry.clear(this);
    CorePluginRegistry.clear(this);
  }

  @Override
  public void setup(final ICoreSession session) {
    // The licence check comes first, so a community session fails before any OpenTelemetry state
    // is changed.
    if (session.isCommunityLicense()) {
      throw new EnterpriseOnlyFeatureException();
    }
    Observability.setDefaultOtelInstance();
  }

  @Override
  public void afterStart(final ICoreSession session) {
    // Routes Logback log events to whichever OpenTelemetry instance is effective once the
    // application has started.
    OpenTelemetryAppender.install(Observability.getEffectiveOtelInstance());
  }

  @Override
  public void updateRegistry() {
    // Adding the Prometheus registry to Micrometer's global composite makes meters recorded
    // through Metrics also reach Prometheus.
    if (isMonitoringActive()) {
      final PrometheusMeterRegistry prometheusRegistry =
          new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
      // Add registry to the global composite registry
      Metrics.addRegistry(prometheusRegistry);
    }
  }
}
