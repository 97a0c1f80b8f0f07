package com.ixdaro.tech.observability.internal.query;

import java.util.Arrays;
import java.util.List;

/** Status of a query. */
public enum QueryStatus {
  /** The query is running. */
  RUNNING,
  /** The query completed successfully. */
  SUCCESSFUL,
  /** The query failed. */
  FAILED,
  /** The query was cancelled. */
  CANCELLED;

  /**
   * Returns the statuses of finished queries.
   *
   * @return every status but {@link #RUNNING}
   */
  public static List<QueryStatus> allExceptRunning() {
    return Arrays.stream(values()).filter(status -> status != RUNNING).toList();
  }
}
