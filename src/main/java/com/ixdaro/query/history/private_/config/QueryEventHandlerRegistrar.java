package com.ixdaro.query.history.private_.config;

import com.ixdaro.query.history.private_.QueryEventHandler;
import com.ixdaro.query.history.private_.QueryHistory;
import com.ixdaro.tech.observability.internal.query.QueryEventDispatcher;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/** Registers a query listener to listen to events and store them in the query history. */
@Configuration
@Lazy(false)
@RequiredArgsConstructor
public class QueryEventHandlerRegistrar {

  private final QueryHistory queryHistory;
  /**
   * Kept after registration so removeHandler passes the dispatcher the exact instance it added. It
   * is null until registerHandler runs.
   */
  private QueryEventHandler queryEventHandler;

  /** Add {@link QueryEventHandler} to {@link QueryEventDispatcher} event handler. */
  @PostConstruct
  public void registerHandler() {
    queryEventHandler = new QueryEventHandler(queryHistory);
    // @Lazy(false) creates this bean at startup, so the handler is attached before the first query
    // rather than on first lookup.
    QueryEventDispatcher.addHandler(queryEventHandler);
  }

  /** Remove {@link QueryEventHandler} from {@link QueryEventDispatcher} event handler. */
  @PreDestroy
  public void removeHandler() {
    QueryEventDispatcher.removeHandler(queryEventHandler);
  }
}
