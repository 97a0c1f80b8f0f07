package com.ixdaro.query.history.private_.dto;

import com.ixdaro.tech.observability.internal.query.QueryStatus;

import jakarta.validation.constraints.NotNull;

/**
 * DTO to update the status of the query with a given id.
 */
public record QueryHistoryStatusUpdateDto(
    @NotNull
    QueryStatus status
) {
}
