package com.ixdaro.tech.observability.internal.query;

/** Event fired by the engine during the life of a query. */
public interface IQueryEvent {

  /**
   * Returns the id of the query the event is about.
   *
   * @return the query id
   */
  QueryId queryId();
}
