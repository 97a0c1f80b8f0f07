package com.ixdaro.query.history.private_.model;

import com.ixdaro.tech.observability.internal.query.QueryStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A query recorded in the query history. Field names must equal the constants of {@link
 * QueryHistoryEntry_}; column lengths come from the query history field limits.
 */
@Entity
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class QueryHistoryEntry {

  @Id
  private String id;

  @Setter
  @Enumerated(EnumType.STRING)
  private QueryStatus status;

  @Enumerated(EnumType.STRING)
  private QueryType type;

  private String query;

  private String nodeName;

  private String traceId;

  private String username;

  private ZonedDateTime startDate;

  @Setter
  private ZonedDateTime endDate;

  /**
   * Creates the entry of a started query.
   *
   * @param id the query id
   * @param status the query status
   * @param type the query type
   * @param query the query text
   * @param nodeName the node running the query
   * @param traceId the trace id, if any
   * @param username the user running the query, if known
   * @param startDate the start date
   */
  public QueryHistoryEntry(
      final String id,
      final QueryStatus status,
      final QueryType type,
      final String query,
      final String nodeName,
      final String traceId,
      final String username,
      final ZonedDateTime startDate) {
    this.id = id;
    this.status = status;
    this.type = type;
    this.query = query;
    this.nodeName = nodeName;
    this.traceId = traceId;
    this.username = username;
    this.startDate = startDate;
  }
}
