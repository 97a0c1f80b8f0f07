package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Fired when a query starts.
 *
 * @param queryId the query id
 * @param query the query text
 * @param nodeName the name of the node running the query
 * @param traceId the trace id of the current span, if any
 * @param username the user running the query, if known
 * @param start the start time
 * @param metadata the query type and the user-defined metadata
 */
public record QueryStartedEvent(
    QueryId queryId,
    String query,
    String nodeName,
    @Nullable String traceId,
    @Nullable String username,
    Instant start,
    QueryMetadata metadata)
    implements IQueryEvent {}
