/*
 * Names the attributes of the metadata attribute entity and of its embedded composite key, as
 * string constants and as typed handles that the JPA provider fills in at startup.
 * ColumnLengthCustomizer matches VALUE and KEY on the entity, then ATTRIBUTE_NAME inside the key.
 */
package com.ixdaro.query.history.private_.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/** Static JPA metamodel of {@link QueryMetadataAttribute}. */
@StaticMetamodel(QueryMetadataAttribute.class)
@SuppressWarnings("EmptyClass")
public abstract class QueryMetadataAttribute_ {

  public static final String KEY = "key";
  public static final String QUERY_ENTRY = "queryEntry";
  public static final String VALUE = "value";

  public static volatile EntityType<QueryMetadataAttribute> class_;
  public static volatile SingularAttribute<QueryMetadataAttribute, QueryMetadataAttribute.Key> key;
  public static volatile SingularAttribute<QueryMetadataAttribute, QueryHistoryEntry> queryEntry;
  public static volatile SingularAttribute<QueryMetadataAttribute, String> value;

  /**
   * The key is an embeddable, so its class_ is an EmbeddableType. It is reached through the
   * identifier property, which getProperties leaves out.
   */
  @StaticMetamodel(QueryMetadataAttribute.Key.class)
  public static abstract class Key_ {

    public static final String QUERY_ENTRY_ID = "queryEntryId";
    public static final String ATTRIBUTE_NAME = "attributeName";

    public static volatile EmbeddableType<QueryMetadataAttribute.Key> class_;
    public static volatile SingularAttribute<QueryMetadataAttribute.Key, String> queryEntryId;
    public static volatile SingularAttribute<QueryMetadataAttribute.Key, String> attributeName;

  }

}
