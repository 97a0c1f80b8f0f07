package com.ixdaro.tech.observability.internal.apm;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.event.KeyValuePair;
import org.slf4j.event.Level;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * Monitor that collects logging events related to an action. Lazy generation of logging messages
 * upon need.
 *
 * <h2>A-la-carte Logging</h2>
 *
 * This fine-tuning facility can be controlled via some parameters:
 *
 * <ul>
 *   <li>Detailed statistics.
 *   <li>Detailed exception trace.
 * </ul>
 */
public abstract class AActionMonitor {

  /** Generated log entry type. */
  public static final String MONITORING_TYPE = "Monitoring";

  /** Default node for the generation of {@link ObjectName}s. */
  public static final String MONITORING_NODE = "type=Monitoring";

  /** Platform-dependent line separator. */
  public static final String LINE_SEPARATOR = System.lineSeparator();

  /** Number of nanosecond in one millisecond. */
  public static final long ONE_MILLISEC_INTO_NANOSEC = 1_000_000;

  /** StringBuilder default initial size used to generate monitoring messages. */
  private static final int DEFAULT_STRING_BUILDER_SIZE = 1000;

  /** Status of the action when not started. */
  private static final String STATUS_NOT_STARTED = "not started";

  /** Status of the action when in progress. */
  private static final String STATUS_IN_PROGRESS = "in progress";

  /** Status of the action when complete. */
  private static final String STATUS_COMPLETED_OK = "completed OK";

  /** Format for the error message when finished with an exception. */
  private static final String STATUS_COMPLETED_KO_FORMAT = "completed KO [(%s) %s]";

  /** Separator found between logging messages values. */
  protected static final String VALUES_SEP = ", ";

  /** Separator found between different sections of logging messages values. */
  protected static final String HEADER_VALUES_SEP = "|";

  /** Separator found between logging events key and values. */
  protected static final String CONTEXT_VALUE_KEY_VAL_SEP = "=";

  /** Starting bracket symbol when listed. */
  protected static final String START_SQUARE_BRACKET = "[";

  /** Ending bracket symbol when listed. */
  protected static final String END_SQUARE_BRACKET = "]";

  /** Format for generating {@link ObjectName}s. */
  public static final String SERVICE_OBJECT_NAME_FORMAT = "com.ixdaro:node1=%s," + MONITORING_NODE;

  /** Specific details monitored and logged when starting. */
  protected final List<KeyValuePair> startLogFields = new ArrayList<>();

  /** Specific details monitored and logged when completed. */
  protected final List<KeyValuePair> stopLogFields = new ArrayList<>();

  /** Encountered problem (if any). */
  protected Throwable exception = null;

  /** Whether the action has started. */
  protected boolean actionStarted = false;

  /** Whether the action has completed. */
  protected boolean actionCompleted = false;

  /** Whether we should include detailed statistics while logging. */
  protected final boolean reportMemoryStats;

  /** Whether we should include detailed exception information while logging. */
  protected final boolean reportDetails;

  /** Timestamp as a time (in ns) at the start of the action. */
  private long startTime = -1; // initial dummy value, replaced by proper value in start()

  /** Duration of the action completion (in ms). */
  private long completionTime = -1; // initial dummy value, replaced by proper value in stop()

  /** Stats on memory management when starting. */
  private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStartStats = null;

  /** Stats on memory management after completion. */
  private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStopStats = null;

  /** Creates an action monitor without details. */
  protected AActionMonitor() {
    // Both flags false: no memory snapshots are taken, and the memory section receives null stats.
    this(false, false);
  }

  /**
   * Creates an action monitor.
   *
   * @param reportMemoryStats Whether we should include detailed statistics while logging.
   * @param reportDetails Whether we should include detailed exception information while logging.
   */
  protected AActionMonitor(final boolean reportMemoryStats, final boolean reportDetails) {
    this.reportMemoryStats = reportMemoryStats;
    this.reportDetails = reportDetails;

    // Each list starts with the event type. getStartTag and getStopTag run inside this super
    // constructor, so overrides must not rely on subclass instance fields.
    this.startLogFields.add(new KeyValuePair(LoggingConstants.KEY_EVENT_TYPE, getStartTag()));
    this.stopLogFields.add(new KeyValuePair(LoggingConstants.KEY_EVENT_TYPE, getStopTag()));
  }

  /**
   * Starts monitoring the action and generates corresponding message. Should be called before doing
   * the actual work.
   *
   * @return the generated message.
   */
  public String start() {
    String startReport;
    if (this.actionStarted) {
      // Not very likely to happen
      startReport = "Action already started a while ago!";
    } else {
      // Must precede generateReport so the report takes the in-progress branch, which also adds
      // the query_status marker to the start fields.
      this.actionStarted = true; // Do this first!

      final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
      reportBuilder.append(AActionMonitor.START_SQUARE_BRACKET)
              .append(getStartTag())
              .append(AActionMonitor.END_SQUARE_BRACKET)
              .append(" ");

      if (this.reportMemoryStats) {
        this.memoryManagementStartStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
      }

      generateReport(reportBuilder);
      startReport = reportBuilder.toString();

      // Taken after the report is built, so report generation and the memory snapshot are not
      // counted in the completion time.
      this.startTime = System.nanoTime(); // Must be last
    }
    return startReport;
  }

  /**
   * Starts monitoring the action and logs the corresponding report. Should be called before doing
   * the actual work.
   *
   * @param outLogger logger to use for logging the action information
   */
  public void startAndLog(final Logger outLogger) {
    // A second call still logs, with the "already started" text as the message.
    String startReport = start();
    // like generated report, for actually logging signal
    log(outLogger, Level.INFO, this.startLogFields, startReport);
  }

  /**
   * Stops monitoring the action and generates corresponding message. Should be called after the
   * actual work was done.
   *
   * @return the generated message.
   */
  public String stop() {
    String stopReport;
    if (this.actionCompleted) {
      // Not very likely to happen
      stopReport = "Action already completed a while ago!";
    } else {
      // Taken before the memory snapshot and report building, so their cost is excluded from the
      // measured duration.
      final long endTime = System.nanoTime(); // Must be first
      if (this.reportMemoryStats) {
        this.memoryManagementStopStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
      }

      // Must precede generateReport so the report takes the completed branch and adds the status
      // and time markers to the stop fields.
      this.actionCompleted = true; // Do this before building the report
      // Integer division truncates, e.g. 2_500_000 ns gives 2 ms.
      this.completionTime = (endTime - this.startTime) / ONE_MILLISEC_INTO_NANOSEC;
      final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
      reportBuilder.append(AActionMonitor.START_SQUARE_BRACKET)
              .append(getStopTag())
              .append(AActionMonitor.END_SQUARE_BRACKET)
              .append(" ");
      generateReport(reportBuilder);

      stopReport = reportBuilder.toString();
    }
    return stopReport;
  }

  /**
   * Stops monitoring the action and logs the corresponding report. Should be called after the
   * actual work was done.
   *
   * @param outLogger logger to use for logging the action information
   */
  public void stopAndLog(final Logger outLogger) {
    String stopReport = stop();
    // like generated report, for actually logging signal
    log(outLogger, Level.INFO, this.stopLogFields, stopReport);
  }

  /**
   * Applies the starting or stopping {@link KeyValuePair key-values} to the {@code outLogger} and
   * logs content.
   *
   * @param outLogger logger to use for logging the action information
   * @param logLevel the level to use for the log trace
   * @param fields the context information to be log for the monitored action
   * @param legacyReport the generated report, logged as the message
   */
  private void log(
          final Logger outLogger,
          final Level logLevel,
          final List<KeyValuePair> fields,
          final String legacyReport) {
    // Skipping here avoids the span-to-MDC propagation and builder work when nothing would be
    // written.
    if (!outLogger.isEnabledForLevel(logLevel)) {
      // do nothing when in inactive case (!)
      return;
    }
    // Otherwise log various items
    try (SpanContextMdcPropagator mdcPropagator = new SpanContextMdcPropagator(Span.current().getSpanContext())) {
      LoggingEventBuilder builder = outLogger.atLevel(logLevel);
      for (final KeyValuePair field : fields) {
        // addKeyValue returns the builder to continue with, so the result is reassigned.
        builder = builder.addKeyValue(field.key, field.value);
      }
      builder.log(legacyReport);
    }
  }

  /**
   * Generates a message describing the monitored action.
   *
   * @param builder used to generate the message
   */
  public void generateReport(final StringBuilder builder) {

    builder.append("Action: ");
    buildActionDesc(builder);
    // Status is read from the two flags. Only the started branch and the completed branch add
    // markers to the log field lists.
    if (!this.actionStarted) {
      builder.append(VALUES_SEP).append("Status: ").append(STATUS_NOT_STARTED);
      builder.append(VALUES_SEP).append("CompletionTime: n/a");
      builder.append(VALUES_SEP).append("Result: n/a");
    } else if (!this.actionCompleted) {
      builder.append(VALUES_SEP).append("Status: ").append(STATUS_IN_PROGRESS);
      builder.append(VALUES_SEP).append("CompletionTime: n/a");
      builder.append(VALUES_SEP).append("Result: n/a");

      // Added to the start fields on every call made while in progress.
      this.addStartMarker(LoggingConstants.KEY_QUERY_STATUS, STATUS_IN_PROGRESS);
    } else {
      // Success means no exception was recorded through setException. The monitor does not catch
      // anything itself.
      if (this.exception == null) {
        // means OK
        builder.append(VALUES_SEP).append("Status: ").append(STATUS_COMPLETED_OK);

        this.addStopMarker(LoggingConstants.KEY_QUERY_STATUS, STATUS_COMPLETED_OK);
      } else {
        // Means KO
        final String exceptionKoStatus =
                String.format(
                        STATUS_COMPLETED_KO_FORMAT,
                        this.exception.getClass().getSimpleName(),
                        this.exception.getCause() == null
                                ? this.exception.getMessage()
                                : LoggingUtils.getMessageWithRootCauseDetail(this.exception));
        builder.append(VALUES_SEP).append("Status: ").append(exceptionKoStatus);

        this.addStopMarker(LoggingConstants.KEY_QUERY_STATUS, exceptionKoStatus);
      }
      builder.append(VALUES_SEP).append("CompletionTime: ");
      // completionTime is in ms, which is the unit buildAdaptiveTimeDesc expects.
      LoggingUtils.buildAdaptiveTimeDesc(builder, this.completionTime);

      this.addStopMarker(LoggingConstants.KEY_QUERY_COMPLETION_TIME, this.completionTime);

      builder.append(VALUES_SEP).append("Result: ");
      buildResultDesc(builder);
    }

    // Finally update memory management information
    builder.append(VALUES_SEP);
    // Receives null stats whenever memory reporting is off or the matching snapshot has not been
    // taken yet.
    MemoryMonitoringUtils.appendMemoryManagementInfo(
            builder, this.memoryManagementStartStats, this.memoryManagementStopStats);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
    // Runs the same report generation, including its marker additions, as start and stop.
    this.generateReport(builder);
    return builder.toString();
  }

  /**
   * Adds the exception that occurred during the monitored task.
   *
   * @param exception the raised exception during the action execution
   */
  public void setException(final Throwable exception) {
    // Read only at report time. Set it before stop() for the KO status to appear in the stop
    // report.
    this.exception = exception;
  }

  /**
   * To be overridden, if necessary, to describe the monitored action.
   *
   * @param reportBuilder the builder to add the action description
   */
  public void buildActionDesc(final StringBuilder reportBuilder) {
    reportBuilder.append("n/a");
  }

  /**
   * To be overridden, if necessary.
   *
   * @param reportBuilder the builder to add the result description
   */
  public void buildResultDesc(final StringBuilder reportBuilder) {
    reportBuilder.append("n/a");
  }

  /**
   * Used to generate the corresponding 'start' signal.
   *
   * @return the tag to identify the start
   */
  public abstract String getStartTag();

  /**
   * Used to generate the corresponding 'stop' signal.
   *
   * @return the tag used to identify the stop action
   */
  public abstract String getStopTag();

  /**
   * Adds details to be logged when starting for the monitored action.
   *
   * @param key the message type to add for the start trace
   * @param value the message detail to add for the start trace
   */
  public void addStartMarker(final String key, final Object value) {
    this.startLogFields.add(new KeyValuePair(key, value));
  }

  /**
   * Adds details to be logged when stopping for the monitored action.
   *
   * @param key the message type to add for the stop trace
   * @param value the message detail to add for the stop trace
   */
  public void addStopMarker(final String key, final Object value) {
    this.stopLogFields.add(new KeyValuePair(key, value));
  }

  /**
   * Adds details to be generically logged for the monitored action.
   *
   * @param key the message type to add
   * @param value the message detail
   */
  public void addGeneralMarker(final String key, final Object value) {
    addStartMarker(key, value);
    addStopMarker(key, value);
  }

  /**
   * Determines if the monitoring process of the action has started.
   *
   * @return {@code true} if the action monitoring has started, {@code false} otherwise.
   */
  public boolean isActionStarted() {
    return this.actionStarted;
  }

  /**
   * Determines if the monitoring process of the action has completed.
   *
   * @return {@code true} if the action monitoring has completed, {@code false} otherwise.
   */
  public boolean isActionCompleted() {
    return this.actionCompleted;
  }

  /**
   * Determines if the monitoring process of the action raised an exception.
   *
   * @return {@code true} if the action monitoring raised an exception, {@code false} otherwise.
   */
  public boolean isActionWithException() {
    return this.exception != null;
  }

  /**
   * Returns the total completion time (in ms) of the monitored action.
   *
   * @return the total time taken by monitored action, -1 if not completed
   */
  public long getCompletionTime() {
    // Returns -1 until stop() has run.
    return this.completionTime;
  }

  /**
   * Provides the {@link ObjectName} of a service.
   *
   * @param serviceTag the given service name to use, may not be {@code null}.
   * @return the created {@link ObjectName}.
   * @throws IxdaRoRuntimeException A problem occurred while instantiating the name.
   */
  public static ObjectName createServiceObjectName(final String serviceTag) {
    final ObjectName objectName;
    try {
      // Example: tag "cube" gives "com.ixdaro:node1=cube,type=Monitoring". A tag containing a
      // comma or '=' yields a malformed name.
      objectName = new ObjectName(String.format(AActionMonitor.SERVICE_OBJECT_NAME_FORMAT, serviceTag));
    } catch (final MalformedObjectNameException e) {
      // Wrapped so callers do not have to handle the checked JMX exception.
      throw new IxdaRoRuntimeException(e);
    }
    return objectName;
  }
}
