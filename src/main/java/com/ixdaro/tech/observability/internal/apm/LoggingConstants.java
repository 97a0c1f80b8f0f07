package com.ixdaro.tech.observability.internal.apm;

/** Structured log constants. Not part of the stable atoti-tech-observability API. */
public final class LoggingConstants {

  /** Key marking a context value that is not added as a key-value pair. */
  public static final String NO_KEY = "no_key";

  /** Defines the event type. */
  public static final String KEY_EVENT_TYPE = "event_type";

  /** Defines a query ID. */
  public static final String KEY_QUERY_ID = "query_id";

  /** Defines a query type. */
  public static final String KEY_QUERY_TYPE = "query_type";

  /** Defines a query */
  public static final String KEY_QUERY = "query";

  /** Defines the start time */
  public static final String KEY_QUERY_START_NANO_TIME = "query_start_nanoTime";

  /** Defines a query execution ID. */
  public static final String KEY_QUERY_EXE_ID = "query_exe_id";

  /** Defines a query metadata. */
  public static final String KEY_QUERY_METADATA = "query_metadata";

  /** Defines a query status. */
  public static final String KEY_QUERY_STATUS = "query_status";

  /** Defines a query completion time */
  public static final String KEY_QUERY_COMPLETION_TIME = "query_completion_time";

  /** Defines a query past average time */
  public static final String KEY_QUERY_PERF_PAST_AVG_TIME = "query_perf_past_avg_time";

  /** Defines a query theoretical completion time */
  public static final String KEY_QUERY_PERF_THRESHOLD = "query_perf_threshold";

  /** Defines a streaming cell size */
  public static final String KEY_STREAMING_CELL_SIZE = "stream_cell_size";

  /** Private constructor to prevent instantiation. */
  private LoggingConstants() {
    // Throws so that even reflective instantiation fails.
    throw new IllegalStateException("Constants class");
  }
}
