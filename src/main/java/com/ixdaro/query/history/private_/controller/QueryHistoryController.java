package com.ixdaro.query.history.private_.controller;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;

import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.activepivot.server.json.api.queryplan.JsonQueryPlanData;
import com.ixdaro.query.history.private_.EntryWithMetadata;
import com.ixdaro.query.history.private_.FilteredQueryResult;
import com.ixdaro.query.history.private_.QueryHistory;
import com.ixdaro.query.history.private_.QueryHistoryFilterParameters;
import com.ixdaro.query.history.private_.dto.PaginatedQueryHistoryResponse;
import com.ixdaro.query.history.private_.dto.QueryHistoryDto;
import com.ixdaro.query.history.private_.dto.QueryHistoryStatusUpdateDto;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.query.history.private_.model.QueryType;
import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.observability.internal.query.QueryStatus;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing query history entries.
 *
 * <p>This controller provides endpoints to retrieve and delete query history records from the
 * query-history database. It allows users to query execution history, including status, query
 * type, and associated metadata.
 *
 */
@RestController
@RequestMapping(QueryHistory.REST_API_URL_PREFIX)
@RequiredArgsConstructor
@AtotiRestController(
    namespace = QueryHistory.QUERY_HISTORY_NAMESPACE,
    versions = QueryHistory.LATEST_VERSION,
    revision = QueryHistory.NAMESPACE_LAST_REVISION
    )
@Tag(
    name = "Query History REST API (Experimental)",
    description =
        """
        Endpoints to retrieve and manage query history.

        **Note:** This API is experimental and may change in future versions without notice.
        """)
public class QueryHistoryController {
  /**
   * All reads, deletions and cancellations are delegated here; the controller holds no state of
   * its own.
   */
  private final QueryHistory queryHistory;
  /**
   * Nullable: without an IJsonQueryService bean only the query-plan endpoint fails, with
   * IxdaRoRuntimeException; every other endpoint keeps working.
   */
  private final @Nullable IJsonQueryService queryService;

  /**
   * Retrieves a single query history entry by its unique identifier.
   *
   * <p>The response includes the query details along with all associated metadata attributes.
   *
   * @param id the unique identifier of the query history to retrieve
   * @return the query history entry with metadata if found, or 404 Not Found if the query does not
   *     exist
   */
  @Operation(
      summary = "Retrieve a query by ID",
      description =
          """
          Retrieves a single query history entry by its unique identifier.

          The response includes the query details along with all associated metadata attributes.
          """,
      parameters = {
        @Parameter(
            name = "id",
            in = PATH,
            description = "Unique identifier of the query history entry",
            required = true,
            example = "12345")
      },
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "Query history entry retrieved successfully"),
        @ApiResponse(
            responseCode = "404",
            description = "Query not found - no entry exists with the specified ID")
      })
  @GetMapping("/query/{id}")
  public ResponseEntity<QueryHistoryDto> getQueryById(@PathVariable("id") String id) {
    // The result is dereferenced without a null check, so an unknown id has to surface as an
    // exception from this call rather than as a null.
    EntryWithMetadata entryWithMetadata = queryHistory.retrieveQueryHistoryById(id);
    // Uses the metadata loaded together with the entry, so no second lookup is made.
    QueryHistoryDto result = createQueryHistoryDto(entryWithMetadata);
    return ResponseEntity.ok(result);
  }

  /**
   * Retrieves multiple query history entries with optional filtering support and pagination.
   *
   * <p>Supports filtering by user, status, type, date ranges, and metadata attributes.
   *
   * @param filterParams a multi-value map of query parameters that can include:
   *     <ul>
   *       <li>{@code page} (optional): Page number (0-indexed, default: 0)
   *       <li>{@code page_size} (optional): Number of items per page (default: 10)
   *       <li>{@code user}: Filter by username(s), can be a single value or JSON array
   *       <li>{@code status}: Filter by query status(es), can be a single value or JSON array.
   *           Valid values: RUNNING, SUCCESSFUL, FAILED, CANCELLED
   *       <li>{@code type}: Filter by query type(s), can be a single value or JSON array. Valid
   *           values: MDX, UNKNOWN
   *       <li>{@code started_after}: Only include queries started after this date/time
   *           (ISO-8601)
   *       <li>{@code started_before}: Only include queries started before this date/time
   *           (ISO-8601)
   *       <li>{@code ended_after}: Only include queries ended after this date/time (ISO-8601)
   *       <li>{@code ended_before}: Only include queries ended before this date/time (ISO-8601)
   *       <li>{@code max_duration}: Maximum duration in milliseconds or ISO-8601 format (e.g.
   *           "PT1H30M")
   *       <li>{@code min_duration}: Minimum duration in milliseconds or ISO-8601 format
   *       <li>{@code metadata.<attributeName>}: Filter by metadata attributes, can be a single
   *           value or JSON array
   *     </ul>
   *
   * @return a paginated response containing query history entries that match the specified filter
   *     criteria, along with pagination metadata
   */
  @Operation(
      summary = "Retrieve multiple queries with optional filtering",
      description =
          """
          Retrieves a paginated list of query history entries based on the specified filter criteria.
          If no filters are provided, all query history entries will be returned.

          The response includes query details along with associated metadata attributes for each entry,
          plus pagination metadata (total count, page number, page size, total pages).
          Filters can be combined to narrow down the selection of queries to retrieve.

          Pagination is applied by default with a page size of 10 items. Use the 'page' and 'page_size'
          parameters to control pagination.
          """,
      parameters = {
        @Parameter(
            name = "page",
            description = "Page number (0-indexed). Default: 0",
            in = QUERY,
            example = "0"),
        @Parameter(
            name = "page_size",
            description = "Number of items per page. Default: 10",
            in = QUERY,
            example = "10"),
        @Parameter(
            name = "user",
            description =
                "Filter by username(s). Can be a single value or JSON array like [\"user1\", \"user2\"]",
            in = QUERY,
            example = "[\"john.doe\", \"jane.smith\"]"),
        @Parameter(
            name = "status",
            description =
                "Filter by query status(es). Can be a single value or JSON array. Valid values: RUNNING, SUCCESSFUL, FAILED, CANCELLED",
            in = QUERY,
            example = "[\"RUNNING\", \"SUCCESSFUL\"]"),
        @Parameter(
            name = "type",
            description =
                "Filter by query type(s). Can be a single value or JSON array. Valid values: MDX, UNKNOWN",
            in = QUERY,
            example = "[\"MDX\", \"UNKNOWN\"]"),
        @Parameter(
            name = "started_after",
            description = "Only include queries started after this ISO-8601 date/time",
            in = QUERY,
            example = "2025-01-01T10:00:00Z"),
        @Parameter(
            name = "started_before",
            description = "Only include queries started before this ISO-8601 date/time",
            in = QUERY,
            example = "2025-12-31T23:59:59Z"),
        @Parameter(
            name = "ended_after",
            description = "Only include queries ended after this ISO-8601 date/time",
            in = QUERY,
            example = "2025-01-01T10:00:00Z"),
        @Parameter(
            name = "ended_before",
            description = "Only include queries ended before this ISO-8601 date/time",
            in = QUERY,
            example = "2025-12-31T23:59:59Z"),
        @Parameter(
            name = "max_duration",
            description =
                "Maximum duration in milliseconds or ISO-8601 duration format (e.g., PT1H30M for 1 hour 30 minutes)",
            in = QUERY,
            example = "PT5M"),
        @Parameter(
            name = "min_duration",
            description = "Minimum duration in milliseconds or ISO-8601 duration format",
            in = QUERY,
            example = "1000"),
        @Parameter(
            name = "metadata.*",
            description =
                """
                Filter by metadata attributes using the pattern 'metadata.{attributeName}'.
                Can be a single value or JSON array. For example: metadata.foo=["value1", "value2"]
                """,
            in = QUERY,
            example = "metadata.foo=[\"abc1\", \"abc3\"]")
      },
      responses = {
        @ApiResponse(
            responseCode = "200",
            description =
                "Paginated list of query history entries retrieved successfully. "
                    + "Response includes data array and pagination metadata "
                    + "(pageNumber, pageSize, totalItems, totalPages)."),
        @ApiResponse(
            responseCode = "400",
            description = "Bad request - invalid filter parameters or date format")
      })
  @GetMapping("/queries")
  public ResponseEntity<PaginatedQueryHistoryResponse> getQueries(
      @RequestParam MultiValueMap<String, String> filterParams) {
    // Parsing and validation of page, page_size, dates, durations and metadata.* keys all happen
    // in from(). deleteQueries uses the same parser, so any change here affects both endpoints.
    QueryHistoryFilterParameters filter = QueryHistoryFilterParameters.from(filterParams);

    // Execute query to get results with metadata and total count in one call
    FilteredQueryResult result = queryHistory.retrieveFilteredQueriesWithCount(filter);

    // Convert entries with their metadata to DTOs
    List<QueryHistoryDto> data =
        result.data().stream().map(query -> createQueryHistoryDto(query.entry(), query.metadata()))
            .toList();

    // Create pagination metadata
    PaginatedQueryHistoryResponse.PaginationMetadata paginationMetadata =
        PaginatedQueryHistoryResponse.PaginationMetadata.of(
            filter.pageNumber(), filter.numberOfItemsPerPage(), result.totalCount());

    // Create paginated response
    PaginatedQueryHistoryResponse response =
        new PaginatedQueryHistoryResponse(data, paginationMetadata);

    // Page number and page size in the metadata are the requested values taken from the filter;
    // only the total comes from the query result, so it counts all matches, not the size of data.
    return ResponseEntity.ok(response);
  }

  /**
   * Retrieves the execution plan of a query by its unique identifier.
   *
   * <p>This endpoint re-executes the query to generate and return its query plan data.
   *
   * <p><b>Revision evolution:</b> Since revision 2, a {@code measuresData} field is available in the
   * response. The {@code measures} field is deprecated in favor of {@code measuresData}.
   *
   * @param id the unique identifier of the query history entry
   * @param timeoutDuration an optional timeout in ISO-8601 duration format (e.g., PT30S for 30 seconds)
   * @return the query plan if the query exists, or error status codes otherwise
   */
  @Operation(
      summary = "Retrieve query execution plan by ID",
      description = """
          Retrieves the execution plan for a specific query by its unique identifier.

          This endpoint re-executes the stored MDX query to generate the query plan data.
          The query must be of type MDX, otherwise a BadArgumentException will be thrown.
          An optional timeout can be specified to limit the execution time of the query plan generation.

          Note: This operation requires an active cube setup and will re-execute the query.

          Since revision 2, a new `measuresData` field is available in the response.
          The `measures` field is deprecated in favor of `measuresData`.
          """,
      parameters = {
          @Parameter(
              name = "id",
              in = PATH,
              description = "Unique identifier of the query history entry",
              required = true,
              example = "12345"),
          @Parameter(
              name = "timeout",
              in = QUERY,
              description = "Optional timeout for query plan generation in ISO-8601 duration format (e.g., PT30S for 30 seconds)",
              required = false,
              example = "PT30S")
      },
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Query execution plan retrieved successfully"),
          @ApiResponse(
              responseCode = "400",
              description = "Bad request - query type must be MDX or invalid timeout format"),
          @ApiResponse(
              responseCode = "404",
              description = "Query not found - no entry exists with the specified ID"),
          @ApiResponse(
              responseCode = "500",
              description = "Internal server error - no cube setup or query execution failed")
      })
  @GetMapping("/query/{id}/query-plan")
  public ResponseEntity<List<JsonQueryPlanData>> getQueryPlanById(@PathVariable("id") String id,
                                                               @RequestParam(value = "timeout", required = false) Duration timeoutDuration) {
    // Same lookup as getQueryById, so an unknown id fails here before anything is re-executed.
    EntryWithMetadata entryWithMetadata = queryHistory.retrieveQueryHistoryById(id);
    // The stored query is executed again, so this call costs about as much as the original run. A
    // null timeoutDuration means no time limit is added to the context.
    List<JsonQueryPlanData> queryPlan = retrieveQueryPlan(
        entryWithMetadata.entry(), timeoutDuration);
    return ResponseEntity.ok(queryPlan);
  }

  /**
   * Cancels a currently running query by its unique identifier.
   *
   * <p>This operation will attempt to stop the query execution and update its status to CANCELLED.
   * The query must exist in the query history for the operation to succeed.
   *
   * @param id the unique identifier of the query to cancel
   * @param statusUpdate request body containing the new status (must be CANCELLED)
   * @return 204 No Content if the query was successfully cancelled, or 400 Bad Request if the
   *     requested status is not CANCELLED
   */
  @Operation(
      summary = "Cancel a running query.",
      description =
          """
          Cancels the running query with the given ID.

          This operation will attempt to stop the query execution and update its status to CANCELLED.
          If the query is not currently running, the operation may fail.
          """,
      parameters = {@Parameter(name = "id", in = PATH, description = "ID of the query to cancel.", required = true)},
      responses = {
            @ApiResponse(responseCode = "204", description = "Query cancelled successfully."),
            @ApiResponse(responseCode = "400", description = "Invalid status update. Status must be CANCELLED."),
            @ApiResponse(responseCode = "404", description = "The query could not be found."),
            @ApiResponse(responseCode = "500", description = "Query could not be cancelled due to an internal error.")
          })
  @PatchMapping("/query/{id}")
  public ResponseEntity<String> cancelQueryById(@PathVariable("id") String id,
      @Valid @RequestBody QueryHistoryStatusUpdateDto statusUpdate) {
    // Only cancellation is supported as a status update.
    if (statusUpdate.status() == QueryStatus.CANCELLED) {
      // Neither existence nor running state is checked here; any failure is whatever
      // cancelQueryById raises.
      queryHistory.cancelQueryById(id);
      return ResponseEntity.noContent().build();
    }

    // Any other requested status, e.g. SUCCESSFUL, is rejected before the history is touched;
    // cancellation is the only status change supported.
    return ResponseEntity.badRequest()
        .body("Status update must be CANCELLED to cancel a query.");
  }

  /**
   * Cancels all currently running queries.
   *
   * <p>This operation will attempt to stop the execution of all queries with RUNNING status
   * and update their status to CANCELLED. If some queries cannot be cancelled, the operation
   * will continue with the remaining queries.
   *
   * @param status the status filter parameter, must be RUNNING to target running queries
   * @param statusUpdate request body containing the new status (must be CANCELLED)
   * @return 204 No Content if all running queries were successfully cancelled, 400 Bad Request
   *     for invalid parameters, or 500 Internal Server Error if cancellation fails
   */
  @Operation(
      summary = "Cancel all running queries.",
      description =
          """
          Cancels all currently running queries.

          This operation will attempt to stop the execution of all queries with RUNNING status
          and update their status to CANCELLED. If some queries cannot be cancelled,
          the operation will continue with the remaining queries.
          """,
      parameters = {
          @Parameter(
              name = "status",
              in = QUERY,
              description = "Filter parameter that must be set to 'RUNNING' to target running queries.",
              required = true)
      },
      responses = {
          @ApiResponse(responseCode = "204", description = "All running queries cancelled successfully."),
          @ApiResponse(responseCode = "400", description = "Invalid request. Status parameter must be RUNNING and status update must be CANCELLED."),
          @ApiResponse(responseCode = "500", description = "Some queries could not be cancelled due to internal errors.")
      })
  @PatchMapping("/queries")
  public ResponseEntity<String> cancelRunningQueries(
      @RequestParam(name = "status") QueryStatus status,
      @Valid @RequestBody QueryHistoryStatusUpdateDto statusUpdate) {
    // Both values must match: the status parameter must be RUNNING and the body status CANCELLED.
    // For example, status=FAILED with a CANCELLED body still gets 400.
    if (status == QueryStatus.RUNNING && statusUpdate.status() == QueryStatus.CANCELLED) {
      // Nothing is returned, so the 204 below does not say which queries were actually cancelled.
      queryHistory.cancelRunningQueries();
      return ResponseEntity.noContent().build();
    }
    return ResponseEntity.badRequest()
        .body("Status update must be CANCELLED to cancel running queries.");
  }

  /**
   * Deletes a query by its unique identifier. The query must not have a status of RUNNING, and
   * should probably have been cancelled first, otherwise it will not be deleted. This operation
   * will remove the query from the query history database. The query must exist in the query
   * history for the operation to succeed.
   *
   * @param id the unique identifier of the query to delete
   */
  @Operation(
      summary = "Delete a query.",
      description =
          """
          Deletes the query with the given ID from the query history.

          Note that this will not cancel the query if it is still running.
          A running query must be cancelled first (PATCH endpoint) before it can be deleted.
          """,
      parameters = @Parameter(name = "id", in = PATH, description = "ID of the query within the query history.", required = true),
      responses = {
        @ApiResponse(responseCode = "204", description = "Query history entry deleted successfully."),
        @ApiResponse(responseCode = "400", description = "Cannot delete a running query. Cancel it first."),
        @ApiResponse(responseCode = "404", description = "The query could not be found.")
      })
  @DeleteMapping("/query/{id}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteQuery(@PathVariable("id") String id) {
    // No status check happens here; refusing a RUNNING entry is left to deleteQuery, whereas
    // deleteQueries rejects a RUNNING filter before calling the history.
    queryHistory.deleteQuery(id);
  }

  /**
   * Deletes multiple query history entries that match the specified filter criteria.
   *
   * <p>This operation removes query history records based on the provided filters, which can
   * include user, status, type, date ranges and metadata attributes. If no filters are provided,
   * all query history entries will be deleted. The operation also removes all associated metadata
   * attributes for the deleted queries.
   *
   * @param filterParams a multi-value map of query parameters (identical to the GET endpoint)
   * @throws BadArgumentException if the status filter includes RUNNING
   */
  @Operation(
      summary = "Delete multiple query history entries based on filters",
      description =
          """
          Deletes all query history entries that match the specified filter criteria.
          If no filters are provided, all query history entries will be deleted.
          This operation also removes all associated metadata attributes for the deleted queries.

          Filters can be combined to narrow down the selection of queries to delete.
          Queries that are still RUNNING cannot be deleted.
          If you need to delete running queries, you must cancel them first using the appropriate endpoint.
          """,
      parameters = {
        @Parameter(
            name = "user",
            description =
                "Filter by username(s). Can be a single value or JSON array like [\"user1\", \"user2\"]",
            in = QUERY,
            example = "[\"john.doe\", \"jane.smith\"]"),
        @Parameter(
            name = "status",
            description =
                "Filter by query status(es). Can be a single value or JSON array",
            in = QUERY,
            example = "[\"RUNNING\", \"SUCCESSFUL\"]"),
        @Parameter(
            name = "type",
            description = "Filter by query type(s). Can be a single value or JSON array",
            in = QUERY,
            example = "[\"MDX\", \"UNKNOWN\"]"),
        @Parameter(
            name = "started_after",
            description = "Only include queries started after this ISO-8601 date/time",
            in = QUERY,
            example = "2025-01-01T10:00:00Z"),
        @Parameter(
            name = "started_before",
            description = "Only include queries started before this ISO-8601 date/time",
            in = QUERY,
            example = "2025-12-31T23:59:59Z"),
        @Parameter(
            name = "ended_after",
            description = "Only include queries ended after this ISO-8601 date/time",
            in = QUERY,
            example = "2025-01-01T10:00:00Z"),
        @Parameter(
            name = "ended_before",
            description = "Only include queries ended before this ISO-8601 date/time",
            in = QUERY,
            example = "2025-12-31T23:59:59Z"),
        @Parameter(
            name = "max_duration",
            description =
                "Maximum duration in milliseconds or ISO-8601 duration format (e.g., PT1H30M for 1 hour 30 minutes)",
            in = QUERY,
            example = "PT5M"),
        @Parameter(
            name = "min_duration",
            description =
                "Minimum duration in milliseconds or ISO-8601 duration format (e.g., PT1H30M for 1 hour 30 minutes)",
            in = QUERY,
            example = "1000"),
        @Parameter(
            name = "metadata.*",
            description =
                """
                Filter by metadata attributes using the pattern 'metadata.{attributeName}'.
                Can be a single value or JSON array. For example: metadata.foo=["value1", "value2"]
                """,
            in = QUERY,
            example = "metadata.foo=[\"abc1\", \"abc3\"]")
      },
      responses = {
        @ApiResponse(
            responseCode = "204",
            description = "Successfully deleted all matching query history entries"),
        @ApiResponse(
            responseCode = "400",
            description =
                "Bad request - invalid filters, dates, or attempting to delete running queries"),
        @ApiResponse(
            responseCode = "403",
            description = "Forbidden - insufficient permissions to delete queries")
      })
  @DeleteMapping("/queries")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteQueries(@RequestParam MultiValueMap<String, String> filterParams) {
    // Same parser as getQueries. With no parameters the filter has no restrictions, so an empty
    // DELETE /queries targets every entry.
    QueryHistoryFilterParameters filter = QueryHistoryFilterParameters.from(filterParams);
    // statuses() is null when no status filter was given. Only an explicit RUNNING in the list is
    // rejected here; a null list passes and leaves running entries to deleteFilteredQueries.
    if (filter.statuses() != null && filter.statuses().contains(QueryStatus.RUNNING)) {
      throw new BadArgumentException("Cannot delete running queries. Cancel them first.");
    }
    queryHistory.deleteFilteredQueries(filter);
  }


  /**
   * Creates a DTO for a query with its metadata attributes.
   *
   * <p>Helper method to construct a QueryHistoryDto with metadata from a QueryHistoryEntry
   * and its filtered metadata attributes.
   *
   * @param queryHistoryEntry the query history entry
   * @param queryMetadataAttribute list of filtered metadata attributes for this query
   * @return a QueryHistoryDto with nested metadata map
   */
  private QueryHistoryDto createQueryHistoryDto(
      QueryHistoryEntry queryHistoryEntry, List<QueryMetadataAttribute> queryMetadataAttribute) {
    // Null attributes are dropped, and the rest are kept only when they belong to this entry. A
    // null value, such as the failure cause of an exception without message, is kept as null.
    Map<String, String> metadata =
        queryMetadataAttribute.stream()
            .filter(
                attribute ->
                    (attribute != null
                        && queryHistoryEntry.getId().equals(attribute.getQueryEntry().getId())))
            .collect(
                HashMap::new,
                (map, attribute) ->
                    map.put(attribute.getKey().getAttributeName(), attribute.getValue()),
                HashMap::putAll);

    // Arguments must follow the QueryHistoryDto component order. Several share the same type, such
    // as the String fields and the two dates, so swapping two of them would still compile.
    return new QueryHistoryDto(
        queryHistoryEntry.getId(),
        queryHistoryEntry.getStatus(),
        queryHistoryEntry.getType(),
        queryHistoryEntry.getQuery(),
        queryHistoryEntry.getNodeName(),
        queryHistoryEntry.getStartDate(),
        queryHistoryEntry.getEndDate(),
        queryHistoryEntry.getTraceId(),
        queryHistoryEntry.getUsername(),
        metadata);
  }

  /**
   * Helper method to create a DTO from an EntryWithMetadata record without requiring an additional
   * database call.
   *
   * @param entryWithMetadata the entry with metadata to convert
   * @return a QueryHistoryDto with nested metadata map
   */
  private QueryHistoryDto createQueryHistoryDto(EntryWithMetadata entryWithMetadata) {
    // Entry and metadata come from a single retrieval, but the list still goes through the
    // entry filter of the overload above.
    return createQueryHistoryDto(entryWithMetadata.entry(), entryWithMetadata.metadata());
  }

  /**
   * Retrieves query plan data for the given query history entry.
   *
   * @param entry the query history entry for which to retrieve the query plan
   * @param timeoutDuration optional timeout for the query plan generation
   * @return a list of {@link JsonQueryPlanData} formatted query plan data
   * @throws BadArgumentException if the query type is not MDX
   */
  private List<JsonQueryPlanData> retrieveQueryPlan(
      QueryHistoryEntry entry, Duration timeoutDuration) {
    // This step runs after the entry is loaded and before the query service is checked, so a
    // non-MDX entry is rejected even when no cube is set up.
    QueryType type = entry.getType();

    // Only MDX can be re-executed; UNKNOWN and any other type fail with BadArgumentException.
    if (type != QueryType.MDX) {
      throw new BadArgumentException("The type of the query should be MDX but it is: " + type);
    }

    return retrieveQueryPlan(entry.getQuery(), timeoutDuration);
  }

  /**
   * Retrieves the query plan data for the given MDX query.
   *
   * @param mdxQuery the MDX query to execute and retrieve the plan for
   * @param timeoutDuration optional timeout for query execution
   * @return a list of {@link JsonQueryPlanData} formatted query plan data
   * @throws IxdaRoRuntimeException if no cube is configured (queryService is null)
   */
  public List<JsonQueryPlanData> retrieveQueryPlan(String mdxQuery, Duration timeoutDuration) {
    // Public, unlike the overload above, and skips its MDX type check. The service is checked on
    // each call rather than at startup, so the rest of the controller works without a cube.
    if (queryService == null) {
      throw new IxdaRoRuntimeException(
          "Cannot retrieve the query plan. No cube seems to be setup.");
    }

    Map<String, String> context = new HashMap<>();
    // Context values are strings; this flag asks for the plan to be exported with the result.
    context.put("monitoring.queryPlanExport", "true");

    if (timeoutDuration != null) {
      // toSeconds truncates to whole seconds: PT30S gives "30", PT1.5S gives "1", and anything
      // below one second gives "0".
      context.put("queriesTimeLimit", Long.toString(timeoutDuration.toSeconds()));
    }

    return queryService.executeMdxQueryWithPlan(context, mdxQuery);
  }
}
