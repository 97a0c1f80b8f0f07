/*
 * Tests AActionMonitor through LoadMonitor, a minimal subclass that supplies only a description
 * and two tags. The tests cover the start and stop report texts, failure reports that show the
 * root cause, and optional memory and GC statistics. They also cover the logging variants, which
 * put the current span's trace and span ids in the MDC only for the log call and attach key-value
 * pairs. Finally they check the LoggingUtils helpers for key-value logging, root causes, adaptive
 * time and size descriptions, and JMX service names.
 */
package com.ixdaro.tech.observability.internal.apm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.KeyValuePair;

/** Job 18: action monitor reports and structured logs, and the logging helpers they use. */
class ActionMonitorTest {

  /**
   * A trace id of 32 hex digits and a span id of 16 make SpanContext.create return a valid
   * context, so the monitor sees a current trace.
   */
  private static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";

  private static final String SPAN_ID = "b7ad6b7169203331";

  /** A monitored load. */
  private static final class LoadMonitor extends AActionMonitor {

    /**
     * The first flag controls whether memory statistics appear in the reports.
     */
    LoadMonitor(final boolean reportMemoryStats) {
      super(reportMemoryStats, false);
    }

    @Override
    public void buildActionDesc(final StringBuilder reportBuilder) {
      // This text follows "Action: " in every report.
      reportBuilder.append("load");
    }

    @Override
    public String getStartTag() {
      // Tags appear in brackets at the head of the start and stop reports.
      return "LoadStart";
    }

    @Override
    public String getStopTag() {
      return "LoadStop";
    }
  }

  @Test
  void reportsStartThenSuccessfulStop() {
    final LoadMonitor monitor = new LoadMonitor(false);

    // Until the monitor stops, the status is "in progress" and the time, result and memory fields
    // read "n/a".
    assertThat(monitor.start())
        .isEqualTo(
            "[LoadStart] Action: load, Status: in progress, CompletionTime: n/a, Result: n/a,"
                + " Memory: n/a");
    // A second start produces a notice instead of a new report.
    assertThat(monitor.start()).isEqualTo("Action already started a while ago!");
    // The completion time varies from run to run, so only the text around it is checked.
    assertThat(monitor.stop())
        .startsWith("[LoadStop] Action: load, Status: completed OK, CompletionTime: ")
        .endsWith(", Result: n/a, Memory: n/a");
    assertThat(monitor.isActionCompleted()).isTrue();
    assertThat(monitor.getCompletionTime()).isNotNegative();
  }

  @Test
  void reportsFailureWithItsRootCause() {
    final LoadMonitor monitor = new LoadMonitor(false);
    monitor.start();
    // Setting an exception before stop turns the status to KO. The report gives the thrown
    // exception's simple class and message, then the deepest cause.
    monitor.setException(new IllegalStateException("load failed", new IOException("disk full")));

    assertThat(monitor.stop())
        .contains(
            "Status: completed KO [(IllegalStateException) load failed ... caused by root cause:"
                + " (IOException) disk full]");
  }

  @Test
  void reportsMemoryStatisticsWhenAsked() {
    final LoadMonitor monitor = new LoadMonitor(true);

    // At start only the current usage is shown. At stop the report gives before -> after values
    // plus the GC count and GC time.
    assertThat(monitor.start()).contains("Memory: heap used ", ", direct memory used ").doesNotContain(" -> ");
    assertThat(monitor.stop()).contains(" -> ", ", GC count: ", ", GC time: ");
  }

  @Test
  void logsKeyValuesWithTraceIdsInTheMdcDuringTheLogCallOnly() {
    final ListAppender<ILoggingEvent> logs = new ListAppender<>();
    logs.start();
    final Logger logger = (Logger) LoggerFactory.getLogger("monitor.test");
    logger.addAppender(logs);
    final LoadMonitor monitor = new LoadMonitor(false);
    final SpanContext span =
        SpanContext.create(TRACE_ID, SPAN_ID, TraceFlags.getSampled(), TraceState.getDefault());
    // Making the span current exposes its ids to the monitor, and closing the scope on exiting the
    // try ends that.
    try (Scope scope = Span.wrap(span).makeCurrent()) {
      monitor.startAndLog(logger);
      monitor.stopAndLog(logger);
    }
    logger.detachAppender(logs);

    // Once logging is done, the trace id key is gone from the MDC again.
    assertThat(MDC.get(SpanContextMdcPropagator.TRACE_ID_MDC_KEY)).isNull();
    assertThat(logs.list).hasSize(2);
    // Index 1 is the stop event, because the start event is logged first.
    final ILoggingEvent stop = logs.list.get(1);
    assertThat(stop.getMDCPropertyMap()).containsEntry("trace_id", TRACE_ID);
    assertThat(stop.getMDCPropertyMap()).containsEntry("span_id", SPAN_ID);
    // The stop event carries three pairs in this order, and the second pair holds the status.
    assertThat(stop.getKeyValuePairs())
        .extracting(pair -> pair.key)
        .containsExactly("event_type", "query_status", "query_completion_time");
    assertThat(stop.getKeyValuePairs().get(1).value).isEqualTo("completed OK");
  }

  @Test
  void logWithKeyValuesFillsPlaceholdersAndAddsKeyedValuesOnly() {
    final ListAppender<ILoggingEvent> logs = new ListAppender<>();
    logs.start();
    final Logger logger = (Logger) LoggerFactory.getLogger("key.values.test");
    logger.addAppender(logs);
    // Entries fill the "{}" placeholders in order, so "q1" then 7. An entry keyed NO_KEY only
    // fills a placeholder, while a keyed entry also becomes a key-value pair.
    LoggingUtils.logWithKeyValues(
        logger.atInfo(),
        "Run {} as {}",
        List.of(Map.entry(LoggingConstants.NO_KEY, "q1"), Map.entry("query_id", 7)));
    logger.detachAppender(logs);

    final ILoggingEvent event = logs.list.getFirst();
    assertThat(event.getFormattedMessage()).isEqualTo("Run q1 as 7");
    assertThat(event.getKeyValuePairs()).containsExactly(new KeyValuePair("query_id", 7));
  }

  @Test
  void describesRootCausesAndAdaptiveSizes() {
    // An exception with no message falls back to its class name, and one with no cause reads "(no
    // root cause)".
    assertThat(LoggingUtils.getMessageWithRootCauseDetail(new IllegalStateException()))
        .isEqualTo("java.lang.IllegalStateException ... caused by root cause: (no root cause)");
    // The cause chain is followed through the Error down to the deepest IOException.
    assertThat(LoggingUtils.getRootCause(new RuntimeException(new Error(new IOException()))))
        .isInstanceOf(IOException.class);

    final StringBuilder time = new StringBuilder();
    // Below one second, only milliseconds are shown. 1500 ms adds "(1.5 s)", and 5,400,000 ms is
    // 5400 s or 90 min, so it adds "(1.5 h)".
    LoggingUtils.buildAdaptiveTimeDesc(time, 999);
    time.append(" | ");
    LoggingUtils.buildAdaptiveTimeDesc(time, 1500);
    time.append(" | ");
    LoggingUtils.buildAdaptiveTimeDesc(time, 5_400_000);
    assertThat(time).hasToString("999 ms | 1500 ms (1.5 s) | 5400000 ms (1.5 h)");
    final StringBuilder size = new StringBuilder();
    // 1,572,864 bytes is 1.5 × 1,048,576, so it reads as 1.5 MB.
    LoggingUtils.buildAdaptiveSizeDesc(size, 1_572_864);
    assertThat(size).hasToString("1572864 bytes (1.5 MB)");
    // 2048 / 1024 gives 2.0 KB, and 1536 / 1024 gives 1.5 KB.
    assertThat(LoggingUtils.getSizeDesc(2048)).isEqualTo("2.0 KB");
    assertThat(LoggingUtils.getSizeDesc(1536)).isEqualTo("1.5 KB");
  }

  @Test
  void createsServiceObjectNames() {
    // The given name becomes the node1 value under the com.ixdaro domain, with type=Monitoring.
    assertThat(AActionMonitor.createServiceObjectName("cube"))
        .hasToString("com.ixdaro:node1=cube,type=Monitoring");
    // A name containing '=' is rejected with IxdaRoRuntimeException.
    assertThatThrownBy(() -> AActionMonitor.createServiceObjectName("a=b"))
        .isInstanceOf(IxdaRoRuntimeException.class);
  }
}
