/*
 * Builds Jakarta Persistence criteria queries from one set of query history filter parameters and
 * runs them on a Hibernate session, either to fetch one page of entries with their metadata
 * attributes or to count all matching entries. The plain entry filters (status, type, user, start
 * and end dates, duration) are combined by createQueryEntryFiltersPredicate. Metadata filters add
 * a second root joined to the entry, grouped per entry, and an entry is kept only when every
 * requested key matched. Retrieval runs a follow-up query to attach metadata to the fetched page.
 * Both public query methods wrap any failure in IxdaRoRuntimeException.
 */
package com.ixdaro.query.history.private_.dao;

import com.ixdaro.query.history.private_.EntryWithMetadata;
import com.ixdaro.query.history.private_.QueryHistoryFilterParameters;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry_;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute_;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.query.QueryStatus;

import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Session;
import org.hibernate.query.common.TemporalUnit;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.springframework.util.MultiValueMap;

/**
 * This class is used to generate the Jakarta Persistence criteria API queries with the {@link
 * QueryHistoryFilterParameters}.
 */
public class HibernateQueryFilterGenerator {

  /**
   * Scales the millisecond duration bounds so they can be compared with a nanosecond difference;
   * for example 250 ms becomes 250,000,000.
   */
  private static final long NANOSECONDS_IN_MILLISECOND = 1_000_000L;
  /**
   * Used both to create the criteria builder and to run every query built here, so it must stay
   * open for as long as the generator is used.
   */
  private final Session session;
  private final HibernateCriteriaBuilder criteriaBuilder;
  private final QueryHistoryFilterParameters filterParameters;

  /**
   * Constructs a {@link HibernateQueryFilterGenerator} with a Hibernate {@link Session} and a {@link
   * QueryHistoryFilterParameters}.
   *
   * @param session the Hibernate {@link Session}
   * @param filterParameters the {@link QueryHistoryFilterParameters}
   */
  public HibernateQueryFilterGenerator(
      Session session, QueryHistoryFilterParameters filterParameters) {
    this.session = session;
    this.criteriaBuilder = session.getCriteriaBuilder();

    // makes a defensive copy of the filterParameters
    this.filterParameters =
        new QueryHistoryFilterParameters(
            filterParameters.users(),
            filterParameters.statuses(),
            filterParameters.startedAfter(),
            filterParameters.startedBefore(),
            filterParameters.endedAfter(),
            filterParameters.endedBefore(),
            filterParameters.maxDuration(),
            filterParameters.minDuration(),
            filterParameters.types(),
            filterParameters.pageNumber(),
            filterParameters.numberOfItemsPerPage(),
            filterParameters.metadata());
  }

  /**
   * Retrieves the filtered {@link QueryHistoryEntry} objects based on the filter parameters.
   *
   * @return a List of {@link EntryWithMetadata}.
   */
  public List<EntryWithMetadata> retrieveFilteredQueries() {
    try {
      // Entity query for retrieval; addFilters decides from the parameters whether a metadata
      // root, a group by and a having clause are added.
      final CriteriaQuery<QueryHistoryEntry> criteriaQuery =
          criteriaBuilder.createQuery(QueryHistoryEntry.class);
      final Root<QueryHistoryEntry> entry = criteriaQuery.from(QueryHistoryEntry.class);
      addFilters(criteriaQuery, entry);
      // Ordering by id ascending gives a fixed row order, which the offset-based paging below
      // depends on.
      criteriaQuery.select(entry).orderBy(criteriaBuilder.asc(entry.get(QueryHistoryEntry_.id)));

      final int numberOfItemsPerPage = filterParameters.numberOfItemsPerPage();
      // Pages are counted from zero: pageNumber 2 with 20 items per page skips the first 40 rows
      // and returns at most 20.
      var entries =
          session
              .createQuery(criteriaQuery)
              .setFirstResult(filterParameters.pageNumber() * numberOfItemsPerPage)
              .setMaxResults(numberOfItemsPerPage)
              .getResultList();
      // Metadata is loaded in a second query, only for the entries of this page.
      return retrieveEntriesWithMetadata(entries);
    } catch (Exception e) {
      // Any failure, including one from the metadata lookup, is rethrown with the original
      // exception as its cause.
      throw new IxdaRoRuntimeException(
          "There was an issue retrieving the filtered queries.", e);
    }
  }

  /**
   * Counts the number of filtered {@link QueryHistoryEntry} objects based on the filter parameters.
   *
   * @return the number of filtered entries.
   */
  public long countFilteredQueries() {
    try {
      // With metadata filters the count cannot be a single aggregate, because the having clause
      // needs one group per entry; instead each surviving group becomes one result row.
      if (filterParameters.hasMetadataFilters()) {
        final CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);
        final Root<QueryHistoryEntry> entry = countQuery.from(QueryHistoryEntry.class);
        final Root<QueryMetadataAttribute> metadata =
            countQuery.from(QueryMetadataAttribute.class);

        // Fails with a NullPointerException if metadata filters are reported but the map is null;
        // the catch below then wraps it.
        final MultiValueMap<String, String> userMetadata =
            Objects.requireNonNull(filterParameters.metadata());
        final Predicate metadataFilters = createMetadataFiltersPredicate(metadata, userMetadata);

        final Predicate entryJoinPredicate =
            criteriaBuilder.equal(metadata.get(QueryMetadataAttribute_.queryEntry), entry);
        final Predicate otherFilters = createQueryEntryFiltersPredicate(entry);

        // Combine all predicates
        final Predicate allFilters =
            criteriaBuilder.and(entryJoinPredicate, metadataFilters, otherFilters);

        countQuery.where(allFilters);
        // Each group is one entry, and the having clause keeps it only when the number of matching
        // metadata rows equals the number of requested keys. For filters {env:[prod], team:[a, b]}
        // (size 2), an entry with env=prod and team=a has two matching rows and is kept, while one
        // with only env=prod has one and is dropped.
        countQuery
            .select(criteriaBuilder.countDistinct(entry))
            .groupBy(entry)
            .having(
                criteriaBuilder.equal(
                    criteriaBuilder.count(
                        metadata.get(QueryMetadataAttribute_.key).get("attributeName")),
                    userMetadata.size()));

        final List<Long> results = session.createQuery(countQuery).getResultList();
        // The number of returned groups, not the value inside any row, is the count of matching
        // entries.
        return results.size();

      } else {
        final CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);
        final Root<QueryHistoryEntry> entry = countQuery.from(QueryHistoryEntry.class);

        // Without metadata there is one row per entry, so a plain count over the filtered entries
        // is enough.
        countQuery.select(criteriaBuilder.count(entry));
        addFiltersOnOtherParamsOnly(countQuery, entry);

        final Long result = session.createQuery(countQuery).getSingleResult();

        // A null single result is treated as zero matches.
        return result != null ? result : 0L;
      }
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(
          "There was an issue counting the filtered queries.", e);
    }
  }


  /**
   * Adds filters to the given criteria query based on the filter parameters.
   *
   * @param criteriaQuery the criteria query to which filters will be added. The criteria query is
   *     generic, so it can be used both for counting and retrieving filtered {@link
   *     QueryHistoryEntry} objects.
   * @param entryRoot the root of the Jakarta Persistence entities being queried.
   */
  public void addFilters(AbstractQuery<?> criteriaQuery, Root<QueryHistoryEntry> entryRoot) {
    // The public entry point always asks for the group by and having clause when metadata filters
    // apply.
    addFilters(criteriaQuery, entryRoot, true);
  }

  private void addFilters(
      AbstractQuery<?> criteriaQuery,
      Root<QueryHistoryEntry> entryRoot,
      boolean includeGroupBy) {
    if (filterParameters.hasMetadataFilters()) {
      addFiltersOnParamsAndMetadata(criteriaQuery, entryRoot, includeGroupBy);
    } else {
      addFiltersOnOtherParamsOnly(criteriaQuery, entryRoot);
    }
  }

  private void addFiltersOnOtherParamsOnly(
      AbstractQuery<?> criteriaQuery, Root<QueryHistoryEntry> entry) {
    final Predicate allFilters = createQueryEntryFiltersPredicate(entry);
    criteriaQuery.where(allFilters);
  }

  private void addFiltersOnParamsAndMetadata(
      AbstractQuery<?> criteriaQuery, Root<QueryHistoryEntry> entry, boolean includeGroupBy) {
    // Adds a second root to the same query, so every entry is paired with every metadata attribute
    // until the join predicate below narrows the pairs to the entry's own attributes.
    final Root<QueryMetadataAttribute> metadata = criteriaQuery.from(QueryMetadataAttribute.class);

    final MultiValueMap<String, String> userMetadata =
        Objects.requireNonNull(filterParameters.metadata());

    final Predicate metadataFilters = createMetadataFiltersPredicate(metadata, userMetadata);

    final Predicate entryJoinPredicate =
        criteriaBuilder.equal(metadata.get(QueryMetadataAttribute_.queryEntry), entry);
    final Predicate otherFilters = createQueryEntryFiltersPredicate(entry);

    // Combine all predicates
    final Predicate allFilters =
        criteriaBuilder.and(entryJoinPredicate, metadataFilters, otherFilters);

    criteriaQuery.where(allFilters);
    // The group by and having step ensures that all requested keys matched, since the metadata
    // predicate alone accepts a row that matches any one key; without it an entry would appear
    // once per matching attribute.
    if (includeGroupBy) {
      criteriaQuery
          .groupBy(entry)
          .having(
              criteriaBuilder.equal(
                  criteriaBuilder.count(
                      metadata.get(QueryMetadataAttribute_.key).get("attributeName")),
                  userMetadata.size()));
    }
  }

  private Predicate createMetadataFiltersPredicate(
      Root<QueryMetadataAttribute> metadata, MultiValueMap<String, String> userMetadata) {
    final List<Predicate> predicates = new ArrayList<>();

    // Each key contributes one condition: the attribute name equals the key and the value is one
    // of that key's values, so several values listed for one key act as alternatives.
    userMetadata.forEach(
        (key, valueList) -> {
          final Predicate keyPredicate =
              criteriaBuilder.equal(
                  metadata.get(QueryMetadataAttribute_.key).get("attributeName"), key);

          final Predicate valuePredicate =
              metadata.get(QueryMetadataAttribute_.value).in(valueList);

          predicates.add(criteriaBuilder.and(keyPredicate, valuePredicate));
        });

    // The per-key conditions are joined with or, because a single metadata row has one name and
    // could never satisfy two keys at once.
    return criteriaBuilder.or(predicates.toArray(new Predicate[0]));
  }

  private List<EntryWithMetadata> retrieveEntriesWithMetadata(List<QueryHistoryEntry> entries) {
    // An empty page returns an empty list without running the metadata query.
    if (!entries.isEmpty()) {
      final CriteriaQuery<QueryMetadataAttribute> metaCq =
          criteriaBuilder.createQuery(QueryMetadataAttribute.class);
      final Root<QueryMetadataAttribute> metaRoot = metaCq.from(QueryMetadataAttribute.class);

      // Filter by all retrieved entries
      metaCq.select(metaRoot)
          .where(metaRoot.get(QueryMetadataAttribute_.queryEntry).in(entries));

      final List<QueryMetadataAttribute> allMetadata =
          session.createQuery(metaCq).getResultList();

      // Groups attributes by the id of their owning entry; the order of the result comes from the
      // entries list, not from this map.
      final Map<String, List<QueryMetadataAttribute>> metaMap = new LinkedHashMap<>();

      for (QueryMetadataAttribute metadataAttribute : allMetadata) {
        final String entryId = metadataAttribute.getQueryEntry().getId();

        metaMap
            .computeIfAbsent(entryId, s -> new ArrayList<>())
            .add(metadataAttribute);
      }

      // Entries keep the order of the page, and each gets its attributes sorted by name, or an
      // empty list when it has none.
      return entries.stream().map(
          e -> {
            List<QueryMetadataAttribute> entryMetadata = metaMap.get(e.getId());
            if (entryMetadata == null) {
              entryMetadata = List.of();
            } else {
              entryMetadata.sort(Comparator.comparing(QueryMetadataAttribute::getName));
            }
            return new EntryWithMetadata(e, entryMetadata);
          }
      ).toList();
    }
    return List.of();
  }

  /**
   * Collects the plain entry filters, and a filter whose parameter is null adds nothing; with no
   * filters at all, the conjunction of zero predicates matches every entry. Both count branches
   * also use this method.
   */
  public Predicate createQueryEntryFiltersPredicate(Root<QueryHistoryEntry> entry) {
    final List<Predicate> predicates = new ArrayList<>();
    addStatusPredicate(entry, predicates);
    addTypePredicate(entry, predicates);
    addUsersPredicate(entry, predicates);

    // For start and end dates, add a time frame predicate if both bounds are provided, otherwise
    // add individual greater and less than predicates
    boolean hasStartTimeFrame = addStartTimeFramePredicate(entry, predicates);
    boolean hasEndTimeFrame = addEndTimeFramePredicate(entry, predicates);

    // Example: with only startedAfter set, the time frame is skipped and just startDate >=
    // startedAfter is added. The single-bound methods also check the other bound, so at most one
    // of each pair adds a predicate.
    if (!hasStartTimeFrame) {
      addGreaterThanStartDatePredicate(entry, predicates);
      addLessThanStartDatePredicate(entry, predicates);
    }
    if (!hasEndTimeFrame) {
      addGreaterThanEndDatePredicate(entry, predicates);
      addLessThanEndDatePredicate(entry, predicates);
    }

    // Duration filters only apply to completed queries.
    addMaxDurationPredicate(entry, predicates);
    addMinDurationPredicate(entry, predicates);

    return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
  }

  private boolean addEndTimeFramePredicate(
      Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    // between includes both bounds, so an entry ending exactly at endedAfter or endedBefore
    // matches, as it does with the single-bound comparisons.
    if (filterParameters.endedBefore() != null && filterParameters.endedAfter() != null) {
      final Predicate predicateEndTimeFrame =
          criteriaBuilder.between(
              entry.get(QueryHistoryEntry_.endDate),
              filterParameters.endedAfter(),
              filterParameters.endedBefore());
      predicates.add(predicateEndTimeFrame);
      return true;
    }
    return false;
  }

  /**
   * Same rule as the end time frame, applied to the start date.
   */
  private boolean addStartTimeFramePredicate(
      Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.startedBefore() != null && filterParameters.startedAfter() != null) {
      final Predicate predicateStartTimeFrame =
          criteriaBuilder.between(
              entry.get(QueryHistoryEntry_.startDate),
              filterParameters.startedAfter(),
              filterParameters.startedBefore());
      predicates.add(predicateStartTimeFrame);
      return true;
    }
    return false;
  }

  private void addLessThanStartDatePredicate(
      Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.startedBefore() != null && filterParameters.startedAfter() == null) {
      final Predicate lessThanStartDatePredicate =
          criteriaBuilder.lessThanOrEqualTo(
              entry.get(QueryHistoryEntry_.startDate),
              filterParameters.startedBefore());
      predicates.add(lessThanStartDatePredicate);
    }
  }

  private void addLessThanEndDatePredicate(
      Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.endedAfter() == null && filterParameters.endedBefore() != null) {
      final Predicate lessThanEndDatePredicate =
          criteriaBuilder.lessThanOrEqualTo(
              entry.get(QueryHistoryEntry_.endDate), filterParameters.endedBefore());
      predicates.add(lessThanEndDatePredicate);
    }
  }

  private void addGreaterThanEndDatePredicate(
      Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.endedAfter() != null && filterParameters.endedBefore() == null) {
      final Predicate greaterThanEndDatePredicate =
          criteriaBuilder.greaterThanOrEqualTo(
              entry.get(QueryHistoryEntry_.endDate), filterParameters.endedAfter());
      predicates.add(greaterThanEndDatePredicate);
    }
  }

  private void addGreaterThanStartDatePredicate(
      Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.startedBefore() == null && filterParameters.startedAfter() != null) {
      final Predicate greaterThanStartDatePredicate =
          criteriaBuilder.greaterThanOrEqualTo(
              entry.get(QueryHistoryEntry_.startDate), filterParameters.startedAfter());
      predicates.add(greaterThanStartDatePredicate);
    }
  }

  /**
   * Users, types and statuses each become an in-list filter on their column; a null list means no
   * filter on that column.
   */
  private void addUsersPredicate(Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.users() != null) {
      final Predicate usersPredicate =
          entry.get(QueryHistoryEntry_.username).in(filterParameters.users());
      predicates.add(usersPredicate);
    }
  }

  private void addTypePredicate(Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.types() != null) {
      final Predicate typePredicate =
          entry.get(QueryHistoryEntry_.type).in(filterParameters.types());
      predicates.add(typePredicate);
    }
  }

  private void addStatusPredicate(Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.statuses() != null) {
      final Predicate statusPredicate =
          entry.get(QueryHistoryEntry_.status).in(filterParameters.statuses());
      predicates.add(statusPredicate);
    }
  }

  /**
   * Takes the difference between the end and start dates in nanoseconds and compares it with
   * minDuration converted from milliseconds; entries whose status is RUNNING are excluded.
   */
  private void addMinDurationPredicate(Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.minDuration() != null) {
      final Predicate completedPredicate =
          criteriaBuilder.notEqual(entry.get(QueryHistoryEntry_.status), QueryStatus.RUNNING);

      final Predicate minDurationPredicate =
          criteriaBuilder.greaterThanOrEqualTo(
              criteriaBuilder.durationByUnit(
                  TemporalUnit.NANOSECOND,
                  criteriaBuilder.durationBetween(
                      entry.get(QueryHistoryEntry_.endDate),
                      entry.get(QueryHistoryEntry_.startDate))),
              filterParameters.minDuration() * NANOSECONDS_IN_MILLISECOND);
      predicates.add(criteriaBuilder.and(completedPredicate, minDurationPredicate));
    }
  }

  /**
   * Built the same way as the minimum bound but with lessThanOrEqualTo; when both bounds are set,
   * both predicates are added and must hold.
   */
  private void addMaxDurationPredicate(Root<QueryHistoryEntry> entry, List<Predicate> predicates) {
    if (filterParameters.maxDuration() != null) {
      final Predicate completedPredicate =
          criteriaBuilder.notEqual(entry.get(QueryHistoryEntry_.status), QueryStatus.RUNNING);

      final Predicate maxDurationPredicate =
          criteriaBuilder.lessThanOrEqualTo(
              criteriaBuilder.durationByUnit(
                  TemporalUnit.NANOSECOND,
                  criteriaBuilder.durationBetween(
                      entry.get(QueryHistoryEntry_.endDate),
                      entry.get(QueryHistoryEntry_.startDate))),
              filterParameters.maxDuration() * NANOSECONDS_IN_MILLISECOND);
      predicates.add(criteriaBuilder.and(completedPredicate, maxDurationPredicate));
    }
  }
}
