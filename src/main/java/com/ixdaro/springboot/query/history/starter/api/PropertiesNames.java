package com.ixdaro.springboot.query.history.starter.api;

/** Names of the properties for the Query History. */
public final class PropertiesNames {

  /* Properties for the Query History */

  /** Property used to provide the configuration namespace of the query history. */
  public static final String QUERY_HISTORY_NAMESPACE = "atoti.server.query-history";

  /** Property used to know if the query history should be used. */
  public static final String QUERY_HISTORY_ENABLED_PROPERTY = QUERY_HISTORY_NAMESPACE + ".enabled";

  /**
   * Property used to provide the prefix for all database properties in the query history
   * configuration.
   */
  public static final String QUERY_HISTORY_DATABASE_NAMESPACE =
      QUERY_HISTORY_NAMESPACE + ".database";

  /**
   * The private constructor keeps this constants-only class from being instantiated.
   */
  private PropertiesNames() {
    // Prevents class instantiation.
  }
}
