package com.ixdaro.query.history.private_;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logger used by the query tracker. */
public class QueryHistoryLogger {

  /**
   * Logger name.
   *
   * <p>Should be specified in the logging configuration to customize log output.
   */
  public static final String LOGGER_NAME = "atoti.server.queryHistory";

  /** Logger for query tracking components. */
  public static final Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);

  /** Private constructor to prevent instantiation. */
  private QueryHistoryLogger() {
    // Should not be instantiated
  }
}
