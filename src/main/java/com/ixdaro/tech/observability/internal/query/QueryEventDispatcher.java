package com.ixdaro.tech.observability.internal.query;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the engine's query events to the registered handlers, in the order they were added. */
public final class QueryEventDispatcher {

  /** Registered handlers; safe to change while events are dispatched. */
  private static final List<IQueryEventHandler> HANDLERS = new CopyOnWriteArrayList<>();

  private QueryEventDispatcher() {}

  /**
   * Registers a handler.
   *
   * @param handler the handler to add
   */
  public static void addHandler(final IQueryEventHandler handler) {
    HANDLERS.add(handler);
  }

  /**
   * Unregisters a handler.
   *
   * @param handler the handler to remove
   */
  public static void removeHandler(final IQueryEventHandler handler) {
    HANDLERS.remove(handler);
  }

  /**
   * Hands an event to every registered handler.
   *
   * @param event the event
   */
  public static void dispatch(final IQueryEvent event) {
    for (final IQueryEventHandler handler : HANDLERS) {
      handler.handle(event);
    }
  }
}
