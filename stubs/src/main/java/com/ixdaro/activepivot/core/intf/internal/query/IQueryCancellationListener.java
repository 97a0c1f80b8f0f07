// Stand-in for the cube engine's query cancellation listener (the engine cannot be had here).
package com.ixdaro.activepivot.core.intf.internal.query;

import java.util.List;

/** Told by a cube when its running queries are cancelled. */
public interface IQueryCancellationListener {

  /**
   * Called when one running query is cancelled, before it stops.
   *
   * @param cubeName the cube running the query
   * @param epochId the epoch the query runs on
   * @param queryId the query id
   */
  void onQueryCancelled(String cubeName, long epochId, long queryId);

  /**
   * Called when all the running queries of a cube are cancelled, at shutdown.
   *
   * @param cancelledQueryIds the ids of the cancelled queries
   */
  void onRunningQueriesCancelled(List<Long> cancelledQueryIds);
}
