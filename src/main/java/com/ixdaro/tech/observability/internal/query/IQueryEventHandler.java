package com.ixdaro.tech.observability.internal.query;

/** Receives the query events dispatched by {@link QueryEventDispatcher}. */
public interface IQueryEventHandler {

  /**
   * Handles a query event.
   *
   * @param event the event
   */
  void handle(IQueryEvent event);
}
