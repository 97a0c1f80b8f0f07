/*
 * Holds the query history entity's attribute names, both as string constants and as typed
 * metamodel handles that the JPA provider fills in at startup, so the handles are null before
 * then. ColumnLengthCustomizer switches on the string constants to match Hibernate property names,
 * so each must stay a compile-time constant equal to its entity field name.
 */
package com.ixdaro.query.history.private_.model;

import com.ixdaro.tech.observability.internal.query.QueryStatus;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.ZonedDateTime;

/** Static JPA metamodel of {@link QueryHistoryEntry}. */
@StaticMetamodel(QueryHistoryEntry.class)
public abstract class QueryHistoryEntry_ {

  public static final String ID = "id";
  public static final String STATUS = "status";
  public static final String TYPE = "type";
  /**
   * QUERY gets the query length limit; NODE_NAME, USERNAME and TRACE_ID get the standard field
   * limit; the other names keep their default column length.
   */
  public static final String QUERY = "query";
  public static final String NODE_NAME = "nodeName";
  public static final String START_DATE = "startDate";
  public static final String END_DATE = "endDate";
  public static final String TRACE_ID = "traceId";
  public static final String USERNAME = "username";

  public static volatile EntityType<QueryHistoryEntry> class_;
  public static volatile SingularAttribute<QueryHistoryEntry, String> id;
  public static volatile SingularAttribute<QueryHistoryEntry, QueryStatus> status;
  public static volatile SingularAttribute<QueryHistoryEntry, QueryType> type;
  public static volatile SingularAttribute<QueryHistoryEntry, String> query;
  public static volatile SingularAttribute<QueryHistoryEntry, String> nodeName;
  public static volatile SingularAttribute<QueryHistoryEntry, ZonedDateTime> startDate;
  public static volatile SingularAttribute<QueryHistoryEntry, ZonedDateTime> endDate;
  public static volatile SingularAttribute<QueryHistoryEntry, String> traceId;
  public static volatile SingularAttribute<QueryHistoryEntry, String> username;
}
