package com.ixdaro.query.history.private_.dto;

import com.ixdaro.query.history.private_.model.QueryType;
import com.ixdaro.tech.observability.internal.query.QueryStatus;

import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Record encapsulating
 * {@link com.ixdaro.query.history.private_.model.QueryHistoryEntry} information to display in
 * the REST response.
 *
 * @see com.ixdaro.query.history.private_.model.QueryHistoryEntry
 */
public record QueryHistoryDto(
    String id,
    QueryStatus status,
    QueryType type,
    String query,
    String nodeName,
    ZonedDateTime startDate,
    ZonedDateTime endDate,
    String traceId,
    String username,
    Map<String, String> queryMetadata
) {

}
