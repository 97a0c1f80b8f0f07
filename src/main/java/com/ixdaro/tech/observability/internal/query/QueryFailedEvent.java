package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

/**
 * Fired when a query fails.
 *
 * @param queryId the query id
 * @param end the end time
 * @param cause the failure
 */
public record QueryFailedEvent(QueryId queryId, Instant end, Throwable cause)
    implements IQueryEvent {}
