package com.ixdaro.query.history.private_.schema;

import com.ixdaro.query.history.private_.QueryHistoryProperties;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryHistoryEntry_;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute_;

import java.util.stream.Stream;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * {@link Integrator} to configure column lengths from application properties to the QueryHistory
 * model. This lets users define custom column lengths through the query history properties.
 *
 * <p>This integrator runs during Hibernate's bootstrap phase.
 */
public class ColumnLengthCustomizer implements Integrator {

  /**
   * These properties are read during integrate, at bootstrap. Later changes to them do not alter
   * the column lengths.
   */
  private final QueryHistoryProperties properties;

  public ColumnLengthCustomizer(QueryHistoryProperties properties) {
    this.properties = properties;
  }

  /**
   * Integrate service with Hibernate Metadata. This method loops through the entity bindings to
   * identify the relevant entities and apply the appropriate customizations.
   */
  @Override
  public void integrate(
      Metadata metadata,
      BootstrapContext bootstrapContext,
      SessionFactoryImplementor sessionFactory
  ) {
    // Entities are matched on the suffix "." plus the simple class name. A name such as
    // "MyQueryHistoryEntry" does not match, and neither does a name with no package separator.
    for (PersistentClass persistentClass : metadata.getEntityBindings()) {
      String entityName = persistentClass.getEntityName();

      if (entityName.endsWith("." + QueryHistoryEntry.class.getSimpleName())) {
        customizeQueryHistoryEntry(persistentClass);
      } else if (entityName.endsWith("." + QueryMetadataAttribute.class.getSimpleName())) {
        customizeQueryMetadataAttribute(persistentClass);
      }
    }
  }

  /**
   * Configure field lengths for {@link QueryHistoryEntry} entity.
   */
  private void customizeQueryHistoryEntry(PersistentClass entryClass) {
    // Only the properties named in the cases below get a new length. All other columns keep the
    // length from their mapping. Case labels must be compile-time constants, which is why the
    // String constants of QueryHistoryEntry_ are used.
    for (Property property : entryClass.getProperties()) {
      String propertyName = property.getName();
      switch (propertyName) {
        case QueryHistoryEntry_.QUERY ->
            setColumnLength(property, properties.getFieldLimits().getQuery());
        case QueryHistoryEntry_.NODE_NAME, QueryHistoryEntry_.USERNAME, QueryHistoryEntry_.TRACE_ID ->
            setColumnLength(
                property,
                properties.getFieldLimits().getStandardField()
            );
        default -> {
          // other fields use defaults
        }
      }
    }
  }

  /**
   * Configure field lengths for {@link QueryMetadataAttribute} entity.
   */
  private void customizeQueryMetadataAttribute(PersistentClass metadataClass) {
    // getProperties leaves out the identifier property, which holds the composite key.
    for (Property property : Stream.concat(
        metadataClass.getProperties().stream(),
        Stream.of(metadataClass.getIdentifierProperty())).toList()) {
      String propertyName = property.getName();
      // The value check and the key check are independent, and a property name can match at most
      // one of them.
      if (QueryMetadataAttribute_.VALUE.equals(propertyName)) {
        setColumnLength(
            property,
            properties.getFieldLimits().getMetadataValue()
        );
      }

      // attributeName belongs to the composite key, so it is reached through the key's Component
      // properties. If the key value is not a Component, its length is left unchanged.
      if (
          QueryMetadataAttribute_.KEY.equals(propertyName)
              && property.getValue() instanceof Component component
      ) {
        for (Property keyProperty : component.getProperties()) {
          if (QueryMetadataAttribute_.Key_.ATTRIBUTE_NAME.equals(keyProperty.getName())) {
            setColumnLength(
                keyProperty,
                properties.getFieldLimits().getStandardField()
            );
          }
        }
      }
    }
  }

  /**
   * Set the column length for a mapped {@link Property} to the given {@code max}.
   *
   * @param property the database field to modify
   * @param max      the new maximum length of the column
   */
  private void setColumnLength(Property property, int max) {
    // Every column mapped by the property gets the same length. The value is not range-checked
    // here, so zero or a negative limit is passed on to Hibernate as is.
    for (Column column : property.getColumns()) {
      column.setLength(max);
    }
  }

  /**
   * Cleanup phase, not needed for this integrator so it does nothing here.
   */
  @Override
  public void disintegrate(
      SessionFactoryImplementor sessionFactory,
      SessionFactoryServiceRegistry serviceRegistry
  ) {
    // Not relevant as the integrator overrides the column length at bootstrap time.
  }
}
