/*
 * Routes query lifecycle events to QueryHistory: a started event creates an entry, while a done or
 * failed event updates the entry on completion or failure.
 */
package com.ixdaro.query.history.private_;

import com.ixdaro.query.history.private_.model.QueryType;
import com.ixdaro.tech.observability.internal.query.IQueryEvent;
import com.ixdaro.tech.observability.internal.query.IQueryEventHandler;
import com.ixdaro.tech.observability.internal.query.QueryDoneEvent;
import com.ixdaro.tech.observability.internal.query.QueryFailedEvent;
import com.ixdaro.tech.observability.internal.query.QueryStartedEvent;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class QueryEventHandler implements IQueryEventHandler {
  /**
   * Supplied through the Lombok-generated constructor; every event handled is forwarded to this
   * instance.
   */
  final QueryHistory queryHistory;

  @Override
  public void handle(final IQueryEvent event) {

    // Dispatch on the concrete event type
    switch (event) {
      case QueryStartedEvent queryStartedEvent -> handleQueryStartedEvent(queryStartedEvent);
      case QueryDoneEvent queryDoneEvent -> handleQueryCompletedEvent(queryDoneEvent);
      case QueryFailedEvent queryFailedEvent -> handleQueryFailedEvent(queryFailedEvent);
      // Any event that is not one of the three handled types raises IllegalArgumentException
      // naming its class.
      default ->
          throw new IllegalArgumentException(
              "Unknown query event type: " + event.getClass().getName() + ".");
    }
  }

  /**
   * A started event whose type label resolves to UNKNOWN creates no entry, but later done or
   * failed events for that query are still forwarded to queryHistory.
   */
  protected void handleQueryStartedEvent(QueryStartedEvent event) {
    // do not persist queries for which the type could not be found
    if (QueryType.fromLabel(event.metadata().queryType()) == QueryType.UNKNOWN) {
      return;
    }
    queryHistory.createQueryEntry(event);
  }

  protected void handleQueryCompletedEvent(QueryDoneEvent event) {
    queryHistory.updateQueryOnCompletion(event);
  }

  protected void handleQueryFailedEvent(QueryFailedEvent event) {
    queryHistory.updateQueryOnFailure(event);
  }
}
