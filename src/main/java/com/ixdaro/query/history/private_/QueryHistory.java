package com.ixdaro.query.history.private_;

import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.IQueryCancellationListener;
import com.ixdaro.query.history.private_.dao.IQueryHistoryDaoProvider;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.query.history.private_.model.QueryType;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.observability.internal.query.QueryDoneEvent;
import com.ixdaro.tech.observability.internal.query.QueryFailedEvent;
import com.ixdaro.tech.observability.internal.query.QueryStartedEvent;
import com.ixdaro.tech.observability.internal.query.QueryStatus;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Facade to the raw database query history repository to read/write query logs into database. */
@AllArgsConstructor
public class QueryHistory implements IQueryCancellationListener {

  /** Latest (current) version of the query history API */
  public static final String LATEST_VERSION = "1";

  public static final String QUERY_HISTORY_NAMESPACE = "ixdaro/query-history";

  public static final int NAMESPACE_LAST_REVISION = 2;

  public static final String REST_API_URL_PREFIX = "/ixdaro/query-history/rest/v1";

  private final IQueryHistoryDaoProvider daoProvider;
  private final @Nullable IActivePivotManager activePivotManager;

  private final QueryHistoryProperties properties;

  public List<EntryWithMetadata> retrieveFilteredQueries(
      QueryHistoryFilterParameters filterParams) {
    return daoProvider.executeReadAction(dao -> dao.retrieveFilteredQueries(filterParams));
  }

  public long countFilteredQueries(QueryHistoryFilterParameters filterParams) {
    return daoProvider.executeReadAction(dao -> dao.countFilteredQueries(filterParams));
  }

  public FilteredQueryResult retrieveFilteredQueriesWithCount(
      QueryHistoryFilterParameters filterParams) {
    return daoProvider.executeReadAction(
        dao -> dao.retrieveFilteredQueriesWithCount(filterParams));
  }

  public EntryWithMetadata retrieveQueryHistoryById(String id) {
    return daoProvider.executeReadAction(
        dao ->
            new EntryWithMetadata(
                dao.getQueryEntry(id), dao.findMetadataAttributesByQueryId(id)));
  }

  /**
   * A start event for an id that already has an entry overwrites it and drops its old metadata.
   * The new attributes are written in the same write action, after the entry is stored and the old
   * attributes are removed, so a failure rolls back the whole start.
   */
  public void createQueryEntry(QueryStartedEvent event) {
    QueryHistoryEntry entry = createStartedEntryFromEvent(event);
    List<QueryMetadataAttribute> metadataAttributes =
        createMetadataAttributesFromStartEvent(entry, event);

    daoProvider.executeWriteAction(
        dao -> {
          Optional<QueryHistoryEntry> existingEntry =
              dao.findQueryEntry(event.queryId().value());
          if (existingEntry.isEmpty()) {
            dao.persist(entry);
          } else {
            // The merge resets the stored entry to the new started state. Removing the old
            // attributes keeps a repeated start from leaving stale ones beside the new ones.
            dao.merge(entry);
            dao.removeMetadataAttributesByQueryId(existingEntry.get().getId());
          }
          for (QueryMetadataAttribute attribute : metadataAttributes) {
            dao.merge(attribute);
          }
        });
  }

  /**
   * Throws NotFoundException when no pivot reports this id as running. Long.parseLong also
   * requires the id to be numeric.
   */
  public void cancelQueryById(String id) {
    final CubeNameAndEpochId cubeNameAndEpochId = getCubeNameAndEpochId(id);
    ((MultiVersionActivePivot) this.requireActivePivotManager().getActivePivot(
        cubeNameAndEpochId.cubeName))
        .killRunningQuery(Long.parseLong(cubeNameAndEpochId.epochId), Long.parseLong(id));
  }

  /** Helper record to hold validated cancellation arguments. */
  private record QueryCancellationArgs(
      MultiVersionActivePivot pivot, long epochId, long queryId) {}

  /**
   * Cancels the queries recorded as running. Queries whose cancellation cannot be prepared or
   * executed are logged and skipped.
   */
  public void cancelRunningQueries() {
    // 1. Fetch the running queries
    List<EntryWithMetadata> runningQueries =
        daoProvider.executeReadAction(
            dao -> {
              // This value is parsed back through QueryStatus::valueOf in from(), so it must match
              // the enum constant name.
              MultiValueMap<String, String> runningQueriesFilter = new LinkedMultiValueMap<>();
              runningQueriesFilter.add("status", QueryStatus.RUNNING.toString());
              return dao.retrieveFilteredQueries(
                  QueryHistoryFilterParameters.from(runningQueriesFilter));
            });

    // 2. Prepare cancellation data
    List<QueryCancellationArgs> cancellationArgs = new ArrayList<>();
    // Every lookup finishes before the first kill. An entry whose lookup fails is logged and
    // dropped without stopping the others.
    for (EntryWithMetadata runningEntry : runningQueries) {
      try {
        final String queryId = runningEntry.entry().getId();
        final CubeNameAndEpochId queryInfo = getCubeNameAndEpochId(queryId);

        MultiVersionActivePivot pivot =
            (MultiVersionActivePivot) this.requireActivePivotManager().getActivePivot(
                queryInfo.cubeName);

        cancellationArgs.add(
            new QueryCancellationArgs(
                pivot, Long.parseLong(queryInfo.epochId), Long.parseLong(queryId)));

      } catch (Exception e) {
        QueryHistoryLogger.LOGGER.atError()
            .setCause(e)
            .log(
                () ->
                    "Failed to prepare cancellation for query "
                        + runningEntry.entry().getId()
                        + ". This indicates a bug in query tracking.");
      }
    }

    // 3. Execute cancellation
    for (QueryCancellationArgs args : cancellationArgs) {
      // Each kill has its own try, so one failed cancellation does not stop the remaining ones.
      try {
        args.pivot.killRunningQuery(args.epochId, args.queryId);
      } catch (Exception e) {
        QueryHistoryLogger.LOGGER.atWarn()
            .setCause(e)
            .log(() -> "Query with id " + args.queryId + " could not be cancelled.");
      }
    }
  }

  /**
   * Helper method to find the epoch and cube associated to a query.
   *
   * @param queryId to search
   * @return the cube name and epoch of the query
   * @throws NotFoundException if no running query has this id
   */
  private CubeNameAndEpochId getCubeNameAndEpochId(final String queryId) {
    // Parses each pivot's running-queries text. The text is split on "EpochId=", and the epoch id
    // is whatever precedes the first comma of the piece whose QueryId field is the query id. For
    // example, "EpochId=7,QueryId=42" with id "42" gives epoch "7", and with id "4" nothing.
    Map<String, IMultiVersionActivePivot> pivots =
        this.requireActivePivotManager().getActivePivots();

    String epochId = null;
    String cubeName = null;
    for (Map.Entry<String, IMultiVersionActivePivot> pivot : pivots.entrySet()) {

      final String queries = ((MultiVersionActivePivot) pivot.getValue()).getRunningQueries();
      // The first pivot, and the first piece within it, whose QueryId field equals the id are
      // used.
      if (queries.contains(queryId)) {
        final List<String> queryInfo = List.of(queries.split("EpochId="));
        for (String query : queryInfo) {
          if (List.of(query.split("[,\\s]")).contains("QueryId=" + queryId)) {
            epochId = query.split(",")[0];
            cubeName = pivot.getKey();
            break;
          }
        }
      }
      if (null != epochId) {
        break;
      }
    }

    // This also covers an empty pivot map.
    if (epochId == null) {
      throw new NotFoundException("No query found with id %s.".formatted(queryId));
    }
    return new CubeNameAndEpochId(cubeName, epochId);
  }

  private record CubeNameAndEpochId(String cubeName, String epochId) {}

  /**
   * A completion event for an id with no entry is only logged, so the write action does not fail.
   */
  public void updateQueryOnCompletion(QueryDoneEvent event) {
    daoProvider.executeWriteAction(dao -> {
      Optional<QueryHistoryEntry> entryOptional = dao.findQueryEntry(event.queryId().value());
      if (entryOptional.isEmpty()) {
        QueryHistoryLogger.LOGGER.warn("Cannot update query on completion: No query found with ID {}.", event.queryId().value());
        return;
      }
      QueryHistoryEntry entry = entryOptional.get();
      entry.setStatus(QueryStatus.SUCCESSFUL);
      entry.setEndDate(toZonedDateTime(event.end()));
      dao.merge(entry);
    });
  }

  public void updateQueryOnFailure(QueryFailedEvent event) {
    daoProvider.executeWriteAction(dao -> {
      Optional<QueryHistoryEntry> entryOptional = dao.findQueryEntry(event.queryId().value());
      if (entryOptional.isEmpty()) {
        QueryHistoryLogger.LOGGER.warn("Cannot update query on failure: No query found with ID {}.", event.queryId().value());
        return;
      }
      QueryHistoryEntry entry = entryOptional.get();
      // An entry already marked cancelled keeps its status and end date, and no failure cause is
      // stored for it.
      if (entry.getStatus() == QueryStatus.CANCELLED) {
        return;
      }
      entry.setStatus(QueryStatus.FAILED);
      entry.setEndDate(toZonedDateTime(event.end()));
      // The cause message may be null; truncate passes null through unchanged.
      final var truncatedErrorMsg = truncate(
          event.cause().getMessage(),
          properties.getFieldLimits().getMetadataValue());
      final var errorAttribute =
          new QueryMetadataAttribute(entry, "failureCause", truncatedErrorMsg);
      dao.merge(entry);
      dao.persist(errorAttribute);
    });
  }

  public void deleteQuery(String id) {
    daoProvider.executeWriteAction(
        dao -> {
          // The running check and the removal use the same entry within one write action. A
          // running query is refused, and an unknown id fails in the lookup.
          final QueryHistoryEntry entry = dao.getAndLockQueryEntry(id);
          if (entry.getStatus() == QueryStatus.RUNNING) {
            throw new BadArgumentException(
                "Query with id %s is still running and must be cancelled before deletion."
                    .formatted(id));
          }
          dao.remove(entry);
        });
  }

  public void deleteFilteredQueries(QueryHistoryFilterParameters filterParams) {
    daoProvider.executeWriteAction(dao -> dao.removeFilteredQueries(filterParams));
  }

  /**
   * Text fields are cut to the configured limits before storage: the query text to the query
   * limit, everything else to the standard limit.
   */
  private QueryHistoryEntry createStartedEntryFromEvent(QueryStartedEvent event) {
    return new QueryHistoryEntry(
        event.queryId().value(),
        QueryStatus.RUNNING,
        QueryType.fromLabel(event.metadata().queryType()),
        truncate(event.query(), properties.getFieldLimits().getQuery()),
        truncate(event.nodeName(), properties.getFieldLimits().getStandardField()),
        truncate(event.traceId(), properties.getFieldLimits().getStandardField()),
        truncate(event.username(), properties.getFieldLimits().getStandardField()),
        toZonedDateTime(event.start()));
  }

  /**
   * Keys are cut to the standard field limit and values to the metadata value limit.
   */
  private List<QueryMetadataAttribute> createMetadataAttributesFromStartEvent(
      QueryHistoryEntry entry, QueryStartedEvent event) {
    final int metadataLimit = properties.getFieldLimits().getMetadataValue();
    return event.metadata().userDefinedMetadata().entrySet().stream()
        .map(metadataEntry -> new QueryMetadataAttribute(entry,
            truncate(metadataEntry.getKey(), properties.getFieldLimits().getStandardField()),
            truncate(metadataEntry.getValue(), metadataLimit)))
        .toList();
  }

  /**
   * Truncates a string to a specified length and appends "..." if it was truncated.
   * The length of the returned string is always less than or equal to maxLength.
   *
   * @param value The string to truncate.
   * @param maxLength The maximum allowed length for the final string.
   * @return The truncated string, or the original if it is within the limit.
   */
  private String truncate(final String value, final int maxLength) {
    if (value != null && value.length() > maxLength) {
      // Take maxLength - 3 characters and append "..."
      return value.substring(0, maxLength - 3) + "...";
    }
    return value;
  }

  private ZonedDateTime toZonedDateTime(Instant instant) {
    // Stored dates use the server's default zone, so the same instant can be stored with different
    // offsets on different servers.
    return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
  }

  private IActivePivotManager requireActivePivotManager() {
    // The manager is optional. History reads and writes work without it, but cancellation and
    // running-query lookup throw NullPointerException with this message.
    return Objects.requireNonNull(this.activePivotManager, "No ActivePivotManager set.");
  }

  @Override
  public void onQueryCancelled(String cubeName, long epochId, long queryId) {

    // Entries are keyed by the decimal string form of the numeric query id.
    final String queryIdStr = String.valueOf(queryId);

    daoProvider.executeWriteAction(dao -> {
      Optional<QueryHistoryEntry> entryOpt = dao.findQueryEntry(queryIdStr);

      if (entryOpt.isPresent()) {
        QueryHistoryEntry entry = entryOpt.get();
        // Only running entries become cancelled; finished entries keep their final status and
        // unknown ids are ignored. The end date is the time of this callback.
        if (entry.getStatus() == QueryStatus.RUNNING) {
          entry.setStatus(QueryStatus.CANCELLED);
          entry.setEndDate(toZonedDateTime(Instant.now()));
          dao.merge(entry);
        }
      }
    });
  }

  @Override
  public void onRunningQueriesCancelled(List<Long> cancelledQueryIds) {
    // All ids are handled in a single write action, with the same rules as for a single
    // cancellation.
    daoProvider.executeWriteAction(dao -> {
      for (Long queryId : cancelledQueryIds) {
        final String queryIdStr = String.valueOf(queryId);
        Optional<QueryHistoryEntry> entryOpt = dao.findQueryEntry(queryIdStr);

        if (entryOpt.isPresent()) {
          QueryHistoryEntry entry = entryOpt.get();
          if (entry.getStatus() == QueryStatus.RUNNING) {
            entry.setStatus(QueryStatus.CANCELLED);
            entry.setEndDate(toZonedDateTime(Instant.now()));
            dao.merge(entry);
          }
        }
      }
    });
  }
}
