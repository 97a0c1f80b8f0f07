// Stand-in for the cube engine's cube (the host server's engine cannot be had here).
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.IQueryCancellationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A cube, which runs queries and tells its listeners when they are cancelled. */
public class MultiVersionActivePivot implements IMultiVersionActivePivot {

  /** Listeners told of cancellations. */
  private final List<IQueryCancellationListener> cancellationListeners =
      new CopyOnWriteArrayList<>();

  /**
   * Returns the running queries, one line {@code EpochId=<epoch>,QueryId=<id>} each.
   *
   * @return the running queries
   */
  public String getRunningQueries() {
    throw new UnsupportedOperationException("Running queries are not yet supported.");
  }

  /**
   * Cancels a running query.
   *
   * @param epochId the epoch the query runs on
   * @param queryId the query id
   */
  public void killRunningQuery(final long epochId, final long queryId) {
    throw new UnsupportedOperationException("Running queries are not yet supported.");
  }

  /**
   * Adds a cancellation listener.
   *
   * @param listener the listener
   */
  public void addQueryCancellationListener(final IQueryCancellationListener listener) {
    cancellationListeners.add(listener);
  }

  /**
   * Removes a cancellation listener.
   *
   * @param listener the listener
   */
  public void removeQueryCancellationListener(final IQueryCancellationListener listener) {
    cancellationListeners.remove(listener);
  }
}
