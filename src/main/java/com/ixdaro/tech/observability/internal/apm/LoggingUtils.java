package com.ixdaro.tech.observability.internal.apm;

import io.opentelemetry.api.trace.Span;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.spi.LoggingEventBuilder;

/** Observability internal logging utilities. */
public class LoggingUtils {

  /** One sec converted into ms (reverse division operation). */
  private static final long ONE_SEC_INTO_MILLISEC = 1_000;

  /** One minute converted into ms. */
  private static final long ONE_MIN_INTO_MILLISEC = 60 * ONE_SEC_INTO_MILLISEC;

  /** One hour converted into ms. */
  private static final long ONE_HOUR_INTO_MILLISEC = 60 * ONE_MIN_INTO_MILLISEC;

  /** One kilobyte converted into bytes (reverse division operation). */
  private static final long ONE_KB_INTO_BYTES = 1_024;

  /** One megabyte converted into bytes. */
  private static final long ONE_MB_INTO_BYTES = ONE_KB_INTO_BYTES * ONE_KB_INTO_BYTES;

  /** One gigabyte converted into bytes. */
  private static final long ONE_GB_INTO_BYTES = ONE_KB_INTO_BYTES * ONE_MB_INTO_BYTES;

  /** One terabyte converted into bytes. */
  private static final long ONE_TB_INTO_BYTES = ONE_KB_INTO_BYTES * ONE_GB_INTO_BYTES;

  /** Private constructor. */
  private LoggingUtils() {}

  /**
   * Returns a more precise way to identify an issue instead of an exception, highlighting the root
   * cause exception type and message.
   *
   * @param throwable the exception that we want the message from
   * @return a {@link String} containing exception detailed message.
   */
  public static String getMessageWithRootCauseDetail(final Throwable throwable) {
    // A null message is replaced by the exception's class name, so the text is never "null ...
    // caused by".
    final String originalMessage = throwable.getMessage();
    return String.format(
        "%s ... caused by root cause: %s",
        originalMessage == null ? throwable.getClass().getName() : originalMessage,
        getRootCauseDetail(throwable));
  }

  /**
   * Returns the detailed root cause exception.
   *
   * @param throwable the source exception that we want the message from
   * @return a {@link String} containing exception detailed message.
   */
  protected static String getRootCauseDetail(final Throwable throwable) {
    // Retrieve the root cause exception
    final Throwable rootCause = getRootCause(throwable);
    final String rootCauseDetail;
    if (rootCause == null) {
      // Returned when the throwable has no cause at all.
      rootCauseDetail = "(no root cause)";
    } else {
      final String rootCauseMessage = rootCause.getMessage();
      rootCauseDetail =
          String.format(
              "(%s) %s",
              rootCause.getClass().getSimpleName(), rootCauseMessage == null ? "" : rootCauseMessage);
    }
    return rootCauseDetail;
  }

  /**
   * Returns the root cause of a throwable - can be null
   *
   * @param throwable to extract root cause from.
   * @return the root cause, {@code null} if no cause.
   */
  public static Throwable getRootCause(final Throwable throwable) {
    final List<Throwable> stackTrace = getCauseStack(throwable);
    if (stackTrace.isEmpty()) {
      return null;
    }
    // The last element is the deepest cause found.
    return stackTrace.getLast();
  }

  /**
   * Returns the list of causes of this throwable.
   *
   * @param throwable to extract cause stack from
   * @return a list of causes, empty if no cause
   */
  public static List<Throwable> getCauseStack(final Throwable throwable) {
    final List<Throwable> stackTrace = new ArrayList<>();
    // List the stacktrace until we find the root cause
    Throwable previousCause = throwable;
    // The starting throwable itself is never added, so the list holds causes only.
    Throwable newCause = previousCause.getCause();
    // Stops at a null cause or at a throwable that is its own cause.
    while ((newCause != null) && !newCause.equals(previousCause)) {
      stackTrace.add(newCause);
      // Next loop
      previousCause = newCause;
      newCause = previousCause.getCause();
    }
    return stackTrace;
  }

  /**
   * Returns the exception stack trace, as printed by a classical printStackTrace.
   *
   * @param throwable the exception that we want the trace from
   * @return the exception trace
   */
  public static String getExceptionStack(final Throwable throwable) {
    // The initial capacity is only a sizing hint. The writer grows as needed.
    final StringWriter writer = new StringWriter(1000);
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * Builds a description in adaptive time unit from the given number of milliseconds.
   *
   * @param messageBuilder string builder to complete with the time description
   * @param msTime time in milliseconds
   */
  public static void buildAdaptiveTimeDesc(final StringBuilder messageBuilder, final long msTime) {

    // The raw millisecond value is always written. A unit in brackets is added only from one
    // second up, e.g. 999 gives "999 ms".
    messageBuilder.append(msTime).append(" ms");
    // Thresholds pick the unit, e.g. 120_000 gives "120000 ms (2.0 min)". Hours is the largest unit,
    // so days are shown in hours.
    if (msTime >= ONE_SEC_INTO_MILLISEC) {
      if (msTime < ONE_MIN_INTO_MILLISEC) {
        messageBuilder
            .append(" (")
            .append(Math.round(10d * (msTime / (double) ONE_SEC_INTO_MILLISEC)) / 10d)
            .append(" s)");
      } else if (msTime < ONE_HOUR_INTO_MILLISEC) {
        messageBuilder
            .append(" (")
            .append(Math.round(10d * (msTime / (double) ONE_MIN_INTO_MILLISEC)) / 10d)
            .append(" min)");
      } else {
        messageBuilder
            .append(" (")
            .append(Math.round(10d * (msTime / (double) ONE_HOUR_INTO_MILLISEC)) / 10d)
            .append(" h)");
      }
    }
  }

  /**
   * Builds a description in adaptive size unit from the given number of bytes.
   *
   * @param messageBuilder string builder to complete with the size description
   * @param bytesSize size in bytes
   */
  public static void buildAdaptiveSizeDesc(final StringBuilder messageBuilder, final long bytesSize) {

    // The raw byte count is always written. Example: 2_097_152 gives "2097152 bytes (2.0 MB)".
    messageBuilder.append(bytesSize).append(" bytes");
    // GB is the largest unit here, so terabyte sizes are shown in GB.
    if (bytesSize >= ONE_KB_INTO_BYTES) {
      if (bytesSize < ONE_MB_INTO_BYTES) {
        messageBuilder
            .append(" (")
            .append(Math.round(10d * (bytesSize / (double) ONE_KB_INTO_BYTES)) / 10d)
            .append(" KB)");
      } else if (bytesSize < ONE_GB_INTO_BYTES) {
        messageBuilder
            .append(" (")
            .append(Math.round(10d * (bytesSize / (double) ONE_MB_INTO_BYTES)) / 10d)
            .append(" MB)");
      } else {
        messageBuilder
            .append(" (")
            .append(Math.round(10d * (bytesSize / (double) ONE_GB_INTO_BYTES)) / 10d)
            .append(" GB)");
      }
    }
  }

  /**
   * Converts a size in bytes to a more human-readable format with automatic adaptation of units.
   *
   * @param byteCount size in bytes
   * @return object describing the size
   */
  public static String getSizeDesc(final long byteCount) {
    // Splits the count into 1024-based parts. The largest non-zero unit is printed with the tenths
    // of the next part after a dot, e.g. 2048 gives "2.0 KB" and 1536 gives "1.5 KB".
    final long tbNb = byteCount / ONE_TB_INTO_BYTES;
    final long gbNb = (byteCount % ONE_TB_INTO_BYTES) / ONE_GB_INTO_BYTES;
    final long mbNb = (byteCount % ONE_GB_INTO_BYTES) / ONE_MB_INTO_BYTES;
    final long kbNb = (byteCount % ONE_MB_INTO_BYTES) / ONE_KB_INTO_BYTES;
    final long bNb = byteCount % ONE_KB_INTO_BYTES;
    if (tbNb != 0) {
      return concatSizeMeasure(tbNb, gbNb, "TB");
    } else if (gbNb != 0) {
      return concatSizeMeasure(gbNb, mbNb, "GB");
    } else if (mbNb != 0) {
      return concatSizeMeasure(mbNb, kbNb, "MB");
    } else {
      // Counts below 1 MB are always expressed in KB.
      return concatSizeMeasure(kbNb, bNb, "KB");
    }
  }

  /**
   * Shortcut to concat size measure.
   *
   * @param number first size measure part representing the integer part
   * @param remain second size measure part, in the next smaller unit, shown in tenths
   * @param unit the measurement unit used, e.g. KB
   * @return the size measure as string format.
   */
  private static String concatSizeMeasure(final long number, final long remain, final String unit) {
    // Joins the two parts with a dot and the unit, the remainder as its tenths of the unit.
    return number + "." + remain * 10 / ONE_KB_INTO_BYTES + " " + unit;
  }

  /**
   * Logs a context message as a format string as well as values to be replaced with the format
   * string placeholders, associated with a list of context values describing the context of this
   * message as key-values pairs.
   *
   * @param loggerBuilder the base logging building object
   * @param message the context message to log
   * @param contextValues message context as key-values entries, added as key-values unless their
   *     key is {@link LoggingConstants#NO_KEY}
   */
  public static void logWithKeyValues(
      final LoggingEventBuilder loggerBuilder,
      final String message,
      final List<Map.Entry<String, Object>> contextValues) {
    LoggingEventBuilder builder = loggerBuilder;
    // Every value, keyed or not, fills the placeholder array in list order. For example,
    // [(NO_KEY,"q1"), ("query_id",7)] with "Run {} as {}" gives "Run q1 as 7" plus query_id=7.
    final Object[] values = new Object[contextValues.size()];
    for (int i = 0; i < contextValues.size(); i++) {
      final Map.Entry<String, Object> entry = contextValues.get(i);
      values[i] = entry.getValue();
      // NO_KEY entries feed only the message placeholders and are never added as key-value pairs.
      if (!LoggingConstants.NO_KEY.equals(entry.getKey())) {
        builder = builder.addKeyValue(entry.getKey(), entry.getValue());
      }
    }
    // Try-with-resources limits whatever the propagator sets to this one log call.
    try (SpanContextMdcPropagator mdcPropagator =
        new SpanContextMdcPropagator(Span.current().getSpanContext())) {
      builder.log(message, values);
    }
  }
}
