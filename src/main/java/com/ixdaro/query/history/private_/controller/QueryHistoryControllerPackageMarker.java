package com.ixdaro.query.history.private_.controller;

/**
 * Marker class identifying the package of the query history REST controllers, for component
 * scanning.
 */
public class QueryHistoryControllerPackageMarker {

  /**
   * Private so the class is never instantiated; only its package is used.
   */
  private QueryHistoryControllerPackageMarker() {}
}
