/*
 * Hooks into OpenTelemetry SDK autoconfiguration so that each SDK it builds sends its log records
 * to an in-memory exporter and registers an in-memory metric reader. Both are static, so tests can
 * inspect what the SDK produced after the fact.
 */
package com.ixdaro.atoti.observability.internal;

import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.testing.exporter.InMemoryLogRecordExporter;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;

/** Test extension of the OpenTelemetry SDK autoconfiguration: keeps the logs and metrics. */
public class CapturingOtelCustomizer implements AutoConfigurationCustomizerProvider {

  /**
   * Shared by every SDK built while the class is loaded; tests read the finished records from it
   * directly.
   */
  static final InMemoryLogRecordExporter LOGS = InMemoryLogRecordExporter.create();

  /**
   * Holds no data until a test calls collectAllMetrics, which pulls the current metric values from
   * the SDK.
   */
  static final InMemoryMetricReader METRICS = InMemoryMetricReader.create();

  @Override
  public void customize(final AutoConfigurationCustomizer autoConfiguration) {
    // SimpleLogRecordProcessor exports each record as soon as it is emitted, so a test can assert
    // right after logging without flushing.
    autoConfiguration
        .addLoggerProviderCustomizer(
            (builder, config) -> builder.addLogRecordProcessor(SimpleLogRecordProcessor.create(LOGS)))
        .addMeterProviderCustomizer((builder, config) -> builder.registerMetricReader(METRICS));
  }
}
