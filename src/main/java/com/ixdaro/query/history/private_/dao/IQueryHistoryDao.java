package com.ixdaro.query.history.private_.dao;

import com.ixdaro.query.history.private_.EntryWithMetadata;
import com.ixdaro.query.history.private_.FilteredQueryResult;
import com.ixdaro.query.history.private_.QueryHistoryFilterParameters;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.List;
import java.util.Optional;

/**
 * Defines the methods necessary to store and manipulate the query history data.
 */
public interface IQueryHistoryDao extends AutoCloseable {

  /**
   * Persist (i.e. transient to persistent) {@code entry}.
   *
   * <p>The entry will be persisted only when the transaction will commit.
   *
   * @param entry the transient query history entry to persist
   */
  void persist(QueryHistoryEntry entry);

  /**
   * @param attribute a metadata attribute to store
   */
  void persist(QueryMetadataAttribute attribute);

  /**
   * @param id the ID of the query entry to retrieve
   */
  default QueryHistoryEntry getQueryEntry(String id) {
    // Throws NotFoundException when no entry has this ID, instead of returning an empty Optional.
    return findQueryEntry(id).orElseThrow(() -> new NotFoundException("No query found with ID " + id + "."));
  }

  /**
   * Retrieves the query entry with the given ID and lock it for update.
   *
   * @param id the ID of the query entry to retrieve
   */
  default QueryHistoryEntry getAndLockQueryEntry(final String id) {
    // Same not-found behaviour as getQueryEntry. The lock only lasts as long as the caller's
    // transaction.
    return findAndLockQueryEntry(id)
        .orElseThrow(() -> new NotFoundException("No query found with id " + id + "."));
  }

  /**
   * Finds the query entry with the given ID, if any.
   *
   * @param id the ID of the query entry to retrieve
   * @return the found query entry, if any
   */
  Optional<QueryHistoryEntry> findQueryEntry(String id);

  /**
   * Finds and locks the query entry with the given ID, if any.
   */
  Optional<QueryHistoryEntry> findAndLockQueryEntry(String id);

  /**
   * @return the IDs of all the query history entries stored
   */
  List<String> getAllQueryEntryIds();

  /**
   * @param id the ID of the query
   * @param name the name of the metadata to retrieve
   * @return the value of the attribute named {@code name} for the query identified by {@code id}
   */
  default QueryMetadataAttribute getMetadataAttribute(String id, String name) {
    // Throws NotFoundException when either the query or the attribute name does not match.
    return findMetadataAttribute(id, name).orElseThrow(() ->
        new NotFoundException("No query metadata attribute named " + name + " found for query with ID " + id + "."));
  }

  /**
   * Merges (i.e detached to persistent) {@code attribute}.
   *
   * @param attribute a new or detached metadata attribute
   */
  void merge(QueryMetadataAttribute attribute);

  /**
   * Merges (i.e detached to persistent) {@code entry}.
   *
   * @param entry a detached query history entry
   */
  void merge(QueryHistoryEntry entry);

  /**
   * Removes all the metadata attributes attached to a query.
   *
   * @param id the ID of the query for which the metadata must be removed
   */
  void removeMetadataAttributesByQueryId(String id);

  /**
   * @param id the ID of the query
   * @param name the name of the metadata to retrieve
   * @return the value of the attribute named {@code name} for the query identified by {@code id}
   */
  Optional<QueryMetadataAttribute> findMetadataAttribute(String id, String name);

  /**
   * Returns all the metadata for the query with id {@code id}.
   *
   * @param id the ID of the query
   * @return a list of all metadata attributes
   */
  List<QueryMetadataAttribute> findMetadataAttributesByQueryId(String id);

  /**
   * @param allParams the filter parameters
   * @return all the query history entries matching the filter parameters along with their metadata
   */
  List<EntryWithMetadata> retrieveFilteredQueries(QueryHistoryFilterParameters allParams);

  /**
   * @param filter the filter parameters
   * @return the total number of query history entries matching the provided filter
   */
  long countFilteredQueries(QueryHistoryFilterParameters filter);

  /**
   * @param filter the filter parameters
   * @return all the query history entries matching the filter parameters along with their metadata
   * and the total count matching the filter without considering the pagination and sorting parameters.
   */
  FilteredQueryResult retrieveFilteredQueriesWithCount(QueryHistoryFilterParameters filter);

  /**
   * @return the metadata for all registered queries
   */
  List<QueryMetadataAttribute> getAllMetadataAttributes();

  /**
   * Deletes the query history entry and its metadata.
   *
   * @param entry the query to delete
   */
  void remove(QueryHistoryEntry entry);

  /**
   * Deletes a metadata attribute.
   *
   * @param attribute The metadata value to remove
   */
  void remove(QueryMetadataAttribute attribute);

  /**
   * Deletes all queries corresponding to the passed filter, <b>except</b> running ones.
   *
   * @param filter the filters used to decide which queries to delete
   */
  void removeFilteredQueries(QueryHistoryFilterParameters filter);

  /**
   * Delete everything except queries currently running.
   */
  void removeAllNonRunning();

  /**
   * Delete everything from the query history tables.
   * <p>
   * Warning: {@link #removeAllNonRunning} should be used instead,
   * when possible, as it removes only the finished queries
   * (not the ones currently being executed).
   */
  void removeAll();

  /**
   * Execute an update operation in a transaction, and rollback if necessary.
   *
   * @param action the action to perform inside of a transaction
   */
  void inTransaction(Runnable action);

  /**
   * Redeclared without a checked exception, so try-with-resources on a DAO needs no catch clause.
   */
  @Override
  void close();
}
