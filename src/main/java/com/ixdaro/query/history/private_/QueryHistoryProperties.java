/*
 * Holds the query history settings as mutable Lombok beans, and QueryHistory reads the field
 * limits to truncate strings before storing them.
 */
package com.ixdaro.query.history.private_;

import java.util.Properties;

import lombok.Data;

/** Properties bound to the {@link QueryHistory} configuration. */
@Data
public final class QueryHistoryProperties {

  private Properties database = new Properties();

  private Roles roles = new Roles();

  private FieldLimits fieldLimits = new FieldLimits();

  @Data
  public static class Roles {
    private String delete = "ROLE_ADMIN";
  }

  @Data
  public static class FieldLimits {
    /**
     * Longer query text is stored as its first 9997 characters plus "...".
     */
    private int query = 10000;

    /**
     * Applies to node name, trace id, username and metadata keys.
     */
    private int standardField = 1000;

    /**
     * Applies to metadata values and the stored failure cause message.
     */
    private int metadataValue = 10000;
  }
}
