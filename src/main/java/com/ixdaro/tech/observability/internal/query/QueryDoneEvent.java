package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

/**
 * Fired when a query completes successfully.
 *
 * @param queryId the query id
 * @param end the end time
 */
public record QueryDoneEvent(QueryId queryId, Instant end) implements IQueryEvent {}
