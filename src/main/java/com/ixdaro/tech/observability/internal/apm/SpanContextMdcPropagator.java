package com.ixdaro.tech.observability.internal.apm;

import io.opentelemetry.api.trace.SpanContext;

import org.slf4j.MDC;

/**
 * Puts the trace id and span id of a valid span context into the MDC until closed; closing gives
 * those MDC keys back what they held before.
 */
public final class SpanContextMdcPropagator implements AutoCloseable {

  /** MDC key of the trace id. */
  public static final String TRACE_ID_MDC_KEY = "trace_id";

  /** MDC key of the span id. */
  public static final String SPAN_ID_MDC_KEY = "span_id";

  /** Whether the MDC was changed, i.e. the span context was valid. */
  private final boolean propagated;

  /** MDC value of the trace id before this propagator. */
  private final String previousTraceId;

  /** MDC value of the span id before this propagator. */
  private final String previousSpanId;

  /**
   * Puts the ids of the span context into the MDC, if the context is valid.
   *
   * @param spanContext the span context to propagate
   */
  public SpanContextMdcPropagator(final SpanContext spanContext) {
    this.propagated = spanContext.isValid();
    this.previousTraceId = MDC.get(TRACE_ID_MDC_KEY);
    this.previousSpanId = MDC.get(SPAN_ID_MDC_KEY);
    if (propagated) {
      MDC.put(TRACE_ID_MDC_KEY, spanContext.getTraceId());
      MDC.put(SPAN_ID_MDC_KEY, spanContext.getSpanId());
    }
  }

  @Override
  public void close() {
    if (propagated) {
      restore(TRACE_ID_MDC_KEY, previousTraceId);
      restore(SPAN_ID_MDC_KEY, previousSpanId);
    }
  }

  private static void restore(final String key, final String previousValue) {
    if (previousValue == null) {
      MDC.remove(key);
    } else {
      MDC.put(key, previousValue);
    }
  }
}
