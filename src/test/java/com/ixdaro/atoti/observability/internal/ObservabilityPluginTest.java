/*
 * Checks how the observability plugin behaves in three situations: when the host discovers it,
 * when a session does not qualify for it, and when its Spring sources and properties alone start a
 * server. The first test needs installContributedPlugins to put the plugin into both registries
 * before setupCorePlugins takes it out again. The second builds a Spring context only from what
 * the plugin contributes for a JDBC content server. The third switches the global Micrometer
 * registry through a system property and restores that state in a finally block.
 */
package com.ixdaro.atoti.observability.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.query.history.private_.QueryHistory;
import com.ixdaro.query.history.private_.QueryHistoryFilterParameters;
import com.ixdaro.stubs.server.StubServer;
import com.ixdaro.stubs.server.StubSession;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.LinkedMultiValueMap;

/** The observability plugin as the host loads it, and its parts behind the licence check. */
class ObservabilityPluginTest {

  /**
   * JUnit builds a new test instance for each test method, so each test gets its own plugin. The
   * first test calls setup on this instance directly, not on the one the host installed.
   */
  private final ObservabilityPlugin plugin = new ObservabilityPlugin();

  @Test
  void hostFindsAndInstallsPluginThenUninstallsItOnCommunityLicence() {
    assertThat(StubServer.installContributedPlugins())
        .singleElement()
        .isInstanceOf(ObservabilityPlugin.class);
    assertThat(CorePluginRegistry.getPlugins()).hasSize(1);
    assertThat(SpringSourcePluginRegistry.getPlugins()).hasSize(1);

    // Under this session, the test expects the plugin to be removed from both registries. A direct
    // setup with a null URL and driver must then be refused with EnterpriseOnlyFeatureException.
    StubServer.setupCorePlugins(new StubSession("jdbc:h2:mem:content", "org.h2.Driver"));

    assertThat(CorePluginRegistry.getPlugins()).isEmpty();
    assertThat(SpringSourcePluginRegistry.getPlugins()).isEmpty();
    assertThatThrownBy(() -> plugin.setup(new StubSession(null, null)))
        .isInstanceOf(EnterpriseOnlyFeatureException.class);
  }

  @Test
  void pluginSourcesAndJdbcContentServerStartTheHistory() {
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive for as long as the JVM runs, even
    // when its connections close and reopen.
    final StubSession session =
        new StubSession("jdbc:h2:mem:content-server;DB_CLOSE_DELAY=-1", "org.h2.Driver");
    // server.port=0 lets the embedded server pick a free port. The config name plugin-only makes
    // Spring look for a properties file the test expects not to exist, so the only settings are
    // the plugin's.
    try (ConfigurableApplicationContext context =
        new SpringApplicationBuilder(StubServer.class)
            .sources(plugin.getAdditionalSources(session).toArray(Class<?>[]::new))
            .properties(Map.copyOf(plugin.getAdditionalSpringProperties(session)))
            // No application.properties: the history store is the one the plugin names.
            .run("--spring.config.name=plugin-only", "--server.port=0")) {
      // The context's OpenTelemetry bean must be the global instance, so code that reads
      // GlobalOpenTelemetry sees the same one the context injects.
      assertThat(context.getBean(OpenTelemetry.class)).isSameAs(GlobalOpenTelemetry.get());
      // One MDX query through the JSON query service must leave exactly one history entry. A
      // filter built from an empty parameter map counts every entry.
      context
          .getBean(IJsonQueryService.class)
          .executeMdxQueryWithPlan(Map.of(), "SELECT FROM [Cube]");
      assertThat(
              context
                  .getBean(QueryHistory.class)
                  .countFilteredQueries(QueryHistoryFilterParameters.from(new LinkedMultiValueMap<>())))
          .isEqualTo(1);
    }
    // For a content server reached over HTTP rather than JDBC, the plugin contributes no Spring
    // properties.
    assertThat(plugin.getAdditionalSpringProperties(new StubSession("http://content", null)))
        .isEmpty();
  }

  @Test
  void updateRegistryAddsPrometheusOnlyUnderMonitoringProfile() {
    // Without the monitoring profile, no Prometheus registry joins the global Micrometer registry.
    plugin.updateRegistry();
    assertThat(Metrics.globalRegistry.getRegistries())
        .noneMatch(PrometheusMeterRegistry.class::isInstance);

    // updateRegistry reads the profile from the system property when it runs, so the property must
    // be set before the call.
    System.setProperty("spring.profiles.active", "application-monitoring");
    try {
      plugin.updateRegistry();
      assertThat(Metrics.globalRegistry.getRegistries())
          .anyMatch(PrometheusMeterRegistry.class::isInstance);
    } finally {
      // Clearing the property and removing every Prometheus registry stops this global state from
      // leaking into other tests in the same JVM. toList collects the matches first, so removing
      // them does not change the collection being streamed.
      System.clearProperty("spring.profiles.active");
      Metrics.globalRegistry.getRegistries().stream()
          .filter(PrometheusMeterRegistry.class::isInstance)
          .toList()
          .forEach(Metrics::removeRegistry);
    }
  }
}
