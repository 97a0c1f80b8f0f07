package com.ixdaro.tech.core.internal.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

/** Access to the OpenTelemetry instance of the server. */
public final class Observability {

  private Observability() {}

  /**
   * Builds the OpenTelemetry SDK from the {@code otel.*} settings and makes it the global instance,
   * unless a global instance is already set (e.g. by an attached OpenTelemetry Java agent).
   */
  public static synchronized void setDefaultOtelInstance() {
    if (!GlobalOpenTelemetry.isSet()) {
      AutoConfiguredOpenTelemetrySdk.builder().setResultAsGlobal().build();
    }
  }

  /**
   * Returns the OpenTelemetry instance in effect.
   *
   * @return the global OpenTelemetry instance
   */
  public static OpenTelemetry getEffectiveOtelInstance() {
    return GlobalOpenTelemetry.get();
  }
}
