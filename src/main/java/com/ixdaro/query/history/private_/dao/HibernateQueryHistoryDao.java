package com.ixdaro.query.history.private_.dao;

import com.ixdaro.query.history.private_.EntryWithMetadata;
import com.ixdaro.query.history.private_.FilteredQueryResult;
import com.ixdaro.query.history.private_.QueryHistoryFilterParameters;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry_;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute_;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.ServiceException;
import com.ixdaro.tech.observability.internal.query.QueryStatus;

import jakarta.persistence.EntityExistsException;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.query.SelectionQuery;

/**
 * Each instance owns one Hibernate Session, opened by the provider, and close() closes it. All
 * methods run against that single session.
 */
@RequiredArgsConstructor
public class HibernateQueryHistoryDao implements IQueryHistoryDao {

  private final Session session;

  /**
   * {@inheritDoc}.
   *
   * @throws ConflictException the query entry already exists in the database
   */
  @Override
  public void persist(QueryHistoryEntry entry) {
    persistWithCorrectException(entry);
  }

  /**
   * {@inheritDoc}.
   *
   * @throws ConflictException the query metadata attribute already exists in the database
   */
  @Override
  public void persist(QueryMetadataAttribute attribute) {
    persistWithCorrectException(attribute);
  }

  /**
   * {@link Session#persist(Object)} raises an {@link EntityExistsException} when trying to persist
   * a detached instance with the same id than another already persisted entity of the same class.
   *
   * <p>This exception needs to be rethrown as a {@link ConflictException} to benefit from {@link
   * ServiceException} functionality.
   *
   * @param object an instance of a persistent class
   */
  private void persistWithCorrectException(Object object) {
    try {
      // Persisting a detached instance whose id is already taken raises EntityExistsException,
      // which is converted below.
      session.persist(object);
    } catch (EntityExistsException e) {
      throw new ConflictException(e);
    }
  }

  /**
   * Remove the query entry from the database, as well as its metadata.
   *
   * @param entry the query entry to delete
   */
  @Override
  public void remove(QueryHistoryEntry entry) {
    // Metadata rows are keyed by the entry id, so they are deleted first with a bulk delete that
    // runs right away. The entry removal is applied later, when the session flushes.
    removeMetadataAttributesByQueryId(entry.getId());

    session.remove(entry);
  }

  /**
   * {@inheritDoc}.
   *
   * @param attribute The metadata value to remove
   */
  @Override
  public void remove(QueryMetadataAttribute attribute) {
    session.remove(attribute);
  }

  @Override
  public void removeFilteredQueries(QueryHistoryFilterParameters filter) {
    // The statuses are normalised before the emptiness and metadata checks, so both checks see the
    // effective status filter.
    QueryHistoryFilterParameters effectiveFilter = getFilterWithCorrectStatuses(filter);

    if (effectiveFilter.isEmpty()) {
      // If no filter is specified, just remove all non-running queries
      removeAllNonRunning();
    } else if (effectiveFilter.hasMetadataFilters()) {
      // If any of the filters involve metadata, select the matching query IDs in batches and
      // remove their metadata and entries batch by batch.
      final SelectionQuery<String> queryIdsQuery =
          createEntryIdsToDeleteNonRunningQuery(effectiveFilter, 1000);
      // No offset is needed. Each run of the same query returns up to 1000 ids that still exist,
      // and the previous batch has already been deleted. For example, 2500 matching entries are
      // removed as 1000, 1000 and 500, and the fourth run returns nothing.
      while (true) {
        final List<String> idsToDelete = queryIdsQuery.getResultList();

        if (idsToDelete.isEmpty()) {
          // There are no more entries to remove
          break;
        }

        // Start by deleting metadata for this batch of queries
        removeMetadataForEntryIds(idsToDelete);

        // Then remove the queries themselves
        removeQueryEntriesWithIds(idsToDelete);

        // Pushes pending session changes to the database before the next batch of ids is selected.
        session.flush();
      }
    } else {
      // If none of the filters involve metadata, we can just go the other way around and
      // only remove the relevant metadata

      // Start by deleting metadata for the relevant queries
      removeMetadataForEntryOnlyFilters(effectiveFilter);

      // Then remove the queries themselves
      removeQueryEntriesForEntryOnlyFilters(effectiveFilter);
    }
  }

  /**
   * Checks the status filter and ensures it correctly reflects the API status filter parameters.
   *
   * @param filter Input query filter
   * @return New filter with a valid status filter
   */
  private QueryHistoryFilterParameters getFilterWithCorrectStatuses(
      QueryHistoryFilterParameters filter) {
    // Only a non-empty filter is rewritten. An empty filter is returned as is, so
    // removeFilteredQueries still sees it as empty and takes the removeAllNonRunning path.
    if (!filter.isEmpty() && filter.statuses() == null) {
      // If no status filter is specified, the API interprets this as deleting anything except
      // running queries
      return new QueryHistoryFilterParameters(
          filter.users(),
          QueryStatus.allExceptRunning(),
          filter.startedAfter(),
          filter.startedBefore(),
          filter.endedAfter(),
          filter.endedBefore(),
          filter.maxDuration(),
          filter.minDuration(),
          filter.types(),
          filter.pageNumber(),
          filter.numberOfItemsPerPage(),
          filter.metadata());
    }

    return filter;
  }

  /**
   * Builds a reusable id query that returns at most limit ids per execution. Running queries are
   * never selected, whatever the filter says.
   */
  private SelectionQuery<String> createEntryIdsToDeleteNonRunningQuery(
      QueryHistoryFilterParameters filter, int limit) {
    final CriteriaQuery<String> criteriaQuery =
        session.getCriteriaBuilder().createQuery(String.class);
    final Root<QueryHistoryEntry> rootQuery = criteriaQuery.from(QueryHistoryEntry.class);
    criteriaQuery.select(rootQuery.get(QueryHistoryEntry_.id));

    criteriaQuery.where(
        session
            .getCriteriaBuilder()
            .notEqual(rootQuery.get("status"), QueryStatus.RUNNING));

    new HibernateQueryFilterGenerator(session, filter).addFilters(criteriaQuery, rootQuery);

    return session.createQuery(criteriaQuery).setMaxResults(limit);
  }

  private void removeMetadataForEntryIds(List<String> entryIds) {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaDelete<QueryMetadataAttribute> metadataToDelete =
        builder.createCriteriaDelete(QueryMetadataAttribute.class);
    final Root<QueryMetadataAttribute> root = metadataToDelete.from(QueryMetadataAttribute.class);
    metadataToDelete.where(
        root.get(QueryMetadataAttribute_.key)
            .get("queryEntryId")
            .in(entryIds));

    session.createMutationQuery(metadataToDelete).executeUpdate();
  }

  private void removeQueryEntriesWithIds(List<String> entryIds) {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaDelete<QueryHistoryEntry> entriesToDelete =
        builder.createCriteriaDelete(QueryHistoryEntry.class);
    final Root<QueryHistoryEntry> root = entriesToDelete.from(QueryHistoryEntry.class);
    entriesToDelete.where(root.get(QueryHistoryEntry_.id).in(entryIds));

    session.createMutationQuery(entriesToDelete).executeUpdate();
  }

  /**
   * Must run before removeQueryEntriesForEntryOnlyFilters, because the subquery only finds entries
   * that still exist. Deleting the entries first would leave their metadata behind. No explicit
   * RUNNING exclusion is added here; running entries are kept out only through the status filter
   * set by getFilterWithCorrectStatuses.
   */
  private void removeMetadataForEntryOnlyFilters(QueryHistoryFilterParameters filter) {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaDelete<QueryMetadataAttribute> metadataToDelete =
        builder.createCriteriaDelete(QueryMetadataAttribute.class);
    final Root<QueryMetadataAttribute> metadataRoot =
        metadataToDelete.from(QueryMetadataAttribute.class);

    // Create a subquery to get the IDs of the queries that should be deleted
    final Subquery<String> entryIdsSubquery = metadataToDelete.subquery(String.class);
    final Root<QueryHistoryEntry> entryRoot = entryIdsSubquery.from(QueryHistoryEntry.class);
    entryIdsSubquery.select(entryRoot.get(QueryHistoryEntry_.id));
    new HibernateQueryFilterGenerator(session, filter).addFilters(entryIdsSubquery, entryRoot);

    // The metadata whose queryEntryId is in those retrieved is to be deleted
    metadataToDelete.where(
        metadataRoot
            .get(QueryMetadataAttribute_.key)
            .get("queryEntryId")
            .in(entryIdsSubquery));

    session.createMutationQuery(metadataToDelete).executeUpdate();
  }

  /**
   * A bulk delete accepts a single predicate, so the entry filters are built as one predicate
   * rather than added to a query.
   */
  private void removeQueryEntriesForEntryOnlyFilters(QueryHistoryFilterParameters filter) {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaDelete<QueryHistoryEntry> entryToDelete =
        builder.createCriteriaDelete(QueryHistoryEntry.class);
    final Root<QueryHistoryEntry> entryRoot = entryToDelete.from(QueryHistoryEntry.class);

    entryToDelete.where(
        new HibernateQueryFilterGenerator(session, filter)
            .createQueryEntryFiltersPredicate(entryRoot));

    session.createMutationQuery(entryToDelete).executeUpdate();
  }

  @Override
  public void removeAllNonRunning() {
    // Loads every non-running id into memory in one list, and passes it to both deletes in batches
    // of 1000 ids, so that no statement binds more ids than a database accepts.
    final List<String> queryIdsToDelete = getAllNonRunningQueryEntryIds();

    for (int from = 0; from < queryIdsToDelete.size(); from += 1000) {
      final List<String> batch =
          queryIdsToDelete.subList(from, Math.min(from + 1000, queryIdsToDelete.size()));
      removeMetadataForEntryIds(batch);

      removeQueryEntriesWithIds(batch);
    }
  }

  /**
   * Delete everything from the query history tables.
   * <p>
   * Warning: {@link #removeAllNonRunning} should be used instead,
   * when possible, as it removes only the finished queries
   * (not the ones currently being executed).
   */
  @Override
  public void removeAll() {
    // Metadata is cleared before entries, the same order as the other removal paths.
    removeAll(QueryMetadataAttribute.class);
    removeAll(QueryHistoryEntry.class);
  }

  /**
   * A bulk delete with no where clause, so every row of the entity's table is removed.
   */
  private <T> void removeAll(Class<T> entityClass) {
    final CriteriaDelete<T> delete = session.getCriteriaBuilder().createCriteriaDelete(entityClass);
    delete.from(entityClass);
    session.createMutationQuery(delete).executeUpdate();
  }

  @Override
  public Optional<QueryHistoryEntry> findQueryEntry(String id) {
    // session.get returns null when no row has this id, which becomes an empty Optional.
    return Optional.ofNullable(session.get(QueryHistoryEntry.class, id));
  }

  @Override
  public Optional<QueryHistoryEntry> findAndLockQueryEntry(String id) {
    // The PESSIMISTIC_WRITE lock is held until the surrounding transaction ends, so this only
    // serialises writers when called inside inTransaction.
    var entry = session.get(QueryHistoryEntry.class, id, LockMode.PESSIMISTIC_WRITE);
    return Optional.ofNullable(entry);
  }

  @Override
  public List<String> getAllQueryEntryIds() {
    CriteriaQuery<String> query = session.getCriteriaBuilder().createQuery(String.class);
    query = query.select(query.from(QueryHistoryEntry.class).get(QueryHistoryEntry_.id));
    return session.createQuery(query).getResultList();
  }

  public List<String> getAllNonRunningQueryEntryIds() {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaQuery<String> query = builder.createQuery(String.class);
    final Root<QueryHistoryEntry> root = query.from(QueryHistoryEntry.class);
    query
        .select(root.get(QueryHistoryEntry_.id))
        .where(
            builder.notEqual(
                root.get("status"), QueryStatus.RUNNING));
    return session.createQuery(query).getResultList();
  }

  @Override
  public Optional<QueryMetadataAttribute> findMetadataAttribute(String id, String name) {
    // Metadata attributes use a composite key of query id and attribute name.
    return Optional.ofNullable(
        session.get(QueryMetadataAttribute.class, new QueryMetadataAttribute.Key(id, name)));
  }

  @Override
  public List<QueryMetadataAttribute> findMetadataAttributesByQueryId(String id) {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaQuery<QueryMetadataAttribute> criteria =
        builder.createQuery(QueryMetadataAttribute.class);
    final Root<QueryMetadataAttribute> root = criteria.from(QueryMetadataAttribute.class);
    criteria
        .select(root)
        .where(
            builder.equal(
                root.get(QueryMetadataAttribute_.key)
                    .get("queryEntryId"),
                id));
    return session
        .createQuery(criteria)
        .getResultList();
  }

  @Override
  public List<QueryMetadataAttribute> getAllMetadataAttributes() {
    final CriteriaQuery<QueryMetadataAttribute> query =
        session.getCriteriaBuilder().createQuery(QueryMetadataAttribute.class);
    query.from(QueryMetadataAttribute.class);
    return session.createQuery(query).list();
  }

  @Override
  public List<EntryWithMetadata> retrieveFilteredQueries(QueryHistoryFilterParameters allParams) {
    return new HibernateQueryFilterGenerator(session, allParams).retrieveFilteredQueries();
  }

  @Override
  public long countFilteredQueries(QueryHistoryFilterParameters filter) {
    return new HibernateQueryFilterGenerator(session, filter).countFilteredQueries();
  }

  @Override
  public FilteredQueryResult retrieveFilteredQueriesWithCount(QueryHistoryFilterParameters filter) {
    // One generator serves both calls. The count covers every match, not just the requested page.
    final HibernateQueryFilterGenerator generator = new HibernateQueryFilterGenerator(session, filter);
    final List<EntryWithMetadata> data = generator.retrieveFilteredQueries();
    final long totalCount = generator.countFilteredQueries();
    return new FilteredQueryResult(data, totalCount);
  }

  @Override
  public void removeMetadataAttributesByQueryId(String id) {
    final CriteriaBuilder builder = session.getCriteriaBuilder();
    final CriteriaDelete<QueryMetadataAttribute> delete =
        builder.createCriteriaDelete(QueryMetadataAttribute.class);
    final Root<QueryMetadataAttribute> root = delete.from(QueryMetadataAttribute.class);
    delete.where(
        builder.equal(
            root.get(QueryMetadataAttribute_.key)
                .get("queryEntryId"),
            id));

    session.createMutationQuery(delete).executeUpdate();
  }

  @Override
  public void merge(QueryHistoryEntry entry) {
    session.merge(entry);
  }

  @Override
  public void merge(QueryMetadataAttribute attribute) {
    session.merge(attribute);
  }

  /**
   * Executes the given update action in a transaction, with rollback in case of an exception.
   *
   * @param action the update action to perform
   */
  @Override
  public void inTransaction(final Runnable action) {
    // Stays null if beginTransaction itself throws; in that case there is nothing to roll back.
    Transaction transaction = null;

    try {
      transaction = this.session.beginTransaction();
      action.run();
      transaction.commit();
    } catch (final RuntimeException mainException) {
      final RuntimeException exceptionToThrow = wrapTransactionException(mainException);

      if (transaction != null) {
        try {
          transaction.rollback();
        } catch (final PersistenceException rollbackException) {
          // A rollback failure is attached as suppressed, so the exception actually thrown still
          // reports the original cause.
          exceptionToThrow.addSuppressed(
              new IxdaRoRuntimeException("Error during rollback", rollbackException));
        }
      }

      throw exceptionToThrow;
    }
  }

  private IxdaRoRuntimeException wrapTransactionException(
      final Exception exception) {
    final String message = "Error during transaction";
    // A ServiceException, such as the ConflictException from persist, is rethrown unchanged so it
    // keeps its type. A Hibernate ConstraintViolationException becomes a ConflictException, and
    // anything else is wrapped with the generic message.
    if (exception instanceof final ServiceException serviceException) {
      return serviceException;
    } else if (exception instanceof ConstraintViolationException) {
      return new ConflictException(message, exception);
    } else {
      return new IxdaRoRuntimeException(message, exception);
    }
  }

  @Override
  public void close() {
    // After this call the DAO cannot be used again. Each DAO needs its own session from the
    // provider.
    this.session.close();
  }
}
