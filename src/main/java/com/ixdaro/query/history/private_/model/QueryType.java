package com.ixdaro.query.history.private_.model;

import org.jspecify.annotations.Nullable;

/**
 * Possible types of queries that the tracker supports.
 *
 * @serial include
 */
public enum QueryType {
  /** For MDX queries. */
  MDX,
  /** For all other types of queries, that are either not interesting to track, or not supported. */
  UNKNOWN;

  /**
   * Gives the {@link QueryType} enum represented by the given {@code label} string.
   *
   * @param label the query type label to parse
   * @return the {@link QueryType} of the label string, or {@link #UNKNOWN} if the label is not an
   *     enum label
   */
  public static QueryType fromLabel(@Nullable String label) {
    // Enum.valueOf throws NullPointerException on null, and the catch below would not handle that,
    // so null is handled first.
    if (label == null) {
      return UNKNOWN;
    }
    try {
      // Matching is exact and case sensitive, so "mdx" maps to UNKNOWN.
      return QueryType.valueOf(label);
    } catch (IllegalArgumentException e) {
      return UNKNOWN;
    }
  }
}
