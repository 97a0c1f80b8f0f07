package com.ixdaro.query.history.private_.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A named metadata value of a query history entry. Field names must equal the constants of {@link
 * QueryMetadataAttribute_}.
 */
@Entity
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class QueryMetadataAttribute {

  @EmbeddedId
  private Key key;

  @ManyToOne
  @MapsId(QueryMetadataAttribute_.Key_.QUERY_ENTRY_ID)
  private QueryHistoryEntry queryEntry;

  /** VALUE is reserved by some databases, hence the column name. */
  @Column(name = "attribute_value")
  private String value;

  /**
   * Creates a metadata attribute of an entry.
   *
   * @param queryEntry the entry the attribute belongs to
   * @param name the attribute name
   * @param value the attribute value
   */
  public QueryMetadataAttribute(
      final QueryHistoryEntry queryEntry, final String name, final String value) {
    this.key = new Key(queryEntry.getId(), name);
    this.queryEntry = queryEntry;
    this.value = value;
  }

  /**
   * Returns the attribute name.
   *
   * @return the attribute name
   */
  public String getName() {
    return key.getAttributeName();
  }

  /** Composite key of an attribute: the entry id and the attribute name. */
  @Embeddable
  @Getter
  @EqualsAndHashCode
  @AllArgsConstructor
  @NoArgsConstructor(access = AccessLevel.PROTECTED)
  public static class Key implements Serializable {

    private String queryEntryId;

    private String attributeName;
  }
}
