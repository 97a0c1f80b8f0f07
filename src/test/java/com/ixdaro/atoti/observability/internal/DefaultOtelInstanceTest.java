/*
 * Checks the SDK that Observability.setDefaultOtelInstance builds from the otel.* system
 * properties. The global instance is reset and the properties are set once before all tests, and
 * every test works against that one global SDK. The capturing customizer records the logs and
 * metrics the SDK produces. After all tests, the properties and the global instance are cleared
 * again.
 */
package com.ixdaro.atoti.observability.internal;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.ixdaro.stubs.server.StubSession;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.instrumentation.logback.appender.v1_0.OpenTelemetryAppender;
import io.opentelemetry.sdk.metrics.data.MetricData;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** The default OpenTelemetry SDK of the plugin, built from the otel.* settings. */
class DefaultOtelInstanceTest {

  /**
   * Lists every property set in buildDefaultSdk, so that reset can clear each one.
   */
  private static final List<String> SETTINGS =
      List.of(
          "otel.traces.exporter",
          "otel.metrics.exporter",
          "otel.logs.exporter",
          "otel.metric.provider.filtered.attributes");

  @BeforeAll
  static void buildDefaultSdk() {
    // setDefaultOtelInstance does nothing when a global is already set, so any instance left by an
    // earlier test class would otherwise be kept.
    GlobalOpenTelemetry.resetForTest();
    // With the exporters set to none, nothing leaves the process, while the customizer's in-memory
    // exporter and reader still receive data.
    System.setProperty("otel.traces.exporter", "none");
    System.setProperty("otel.metrics.exporter", "none");
    System.setProperty("otel.logs.exporter", "none");
    // The metric test below expects both a and c to be dropped, so the space after the comma must
    // be tolerated.
    System.setProperty("otel.metric.provider.filtered.attributes", "a, c");
    Observability.setDefaultOtelInstance();
  }

  @AfterAll
  static void reset() {
    SETTINGS.forEach(System::clearProperty);
    // Without this reset, the SDK built here would stay global for any tests that run later.
    GlobalOpenTelemetry.resetForTest();
  }

  @Test
  void afterStartSendsLogRecordsThroughTheAppender() {
    final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    final OpenTelemetryAppender appender = new OpenTelemetryAppender();
    appender.setContext(loggerContext);
    appender.start();
    final Logger logger = loggerContext.getLogger("otel.appender.test");
    logger.addAppender(appender);

    // The assertion below relies on afterStart letting the appender forward log records to the
    // global SDK.
    new ObservabilityPlugin().afterStart(new StubSession(null, null));
    logger.info("sent through OpenTelemetry");
    // The appender is detached so it does not keep sending records from later tests.
    logger.detachAppender(appender);

    assertThat(CapturingOtelCustomizer.LOGS.getFinishedLogRecordItems())
        .anySatisfy(
            log -> assertThat(log.getBodyValue().asString()).isEqualTo("sent through OpenTelemetry"));
  }

  @Test
  void attributeFilterDropsTheListedAttributesFromMetrics() {
    // Records one increment carrying attributes a, b and c; with the filter on a and c, only b
    // should remain.
    Observability.getEffectiveOtelInstance()
        .getMeter("test")
        .counterBuilder("filtered.counter")
        .build()
        .add(
            1,
            Attributes.of(
                AttributeKey.stringKey("a"), "1",
                AttributeKey.stringKey("b"), "2",
                AttributeKey.stringKey("c"), "3"));

    final MetricData metric =
        CapturingOtelCustomizer.METRICS.collectAllMetrics().stream()
            .filter(data -> data.getName().equals("filtered.counter"))
            .findFirst()
            .orElseThrow();
    // A single point with just b=2 shows that the filter removed a and c while keeping the point
    // itself.
    assertThat(metric.getLongSumData().getPoints())
        .singleElement()
        .satisfies(
            point ->
                assertThat(point.getAttributes())
                    .isEqualTo(Attributes.of(AttributeKey.stringKey("b"), "2")));
  }

  @Test
  void keepsTheGlobalInstanceAlreadySet() {
    final OpenTelemetry global = GlobalOpenTelemetry.get();
    // The global instance is already set by buildDefaultSdk, so this second call must leave that
    // same instance in place.
    Observability.setDefaultOtelInstance();
    assertThat(Observability.getEffectiveOtelInstance()).isSameAs(global);
  }
}
