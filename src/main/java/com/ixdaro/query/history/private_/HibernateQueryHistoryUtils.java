package com.ixdaro.query.history.private_;

import com.ixdaro.query.history.private_.model.QueryHistoryEntry;
import com.ixdaro.query.history.private_.model.QueryMetadataAttribute;
import com.ixdaro.query.history.private_.schema.ColumnLengthCustomizer;

import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.hikaricp.internal.HikariCPConnectionProvider;
import org.hibernate.service.ServiceRegistry;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class HibernateQueryHistoryUtils {

  // Connection provider used when none is configured
  private static final String DEFAULT_CONNECTION_PROVIDER =
      HikariCPConnectionProvider.class.getName();

  private HibernateQueryHistoryUtils() {}

  /**
   * Creates a {@link SessionFactory} for the query history database.
   *
   * @param properties A {@link Properties} object that contains the Hibernate SF config.
   * @return a {@link SessionFactory} that can be used to interact with the query history database.
   */
  public static SessionFactory createSessionFactory(Properties properties) {
    // Must run before applySettings, which copies the properties into the registry. putIfAbsent
    // keeps a provider the caller set. Note that the caller's Properties object is modified.
    applyConnectionProviderDefault(properties);
    ServiceRegistry serviceRegistry =
        new StandardServiceRegistryBuilder().applySettings(properties).build();
    // Both entity classes must be registered so the metadata covers the entry and metadata tables.
    return new MetadataSources(serviceRegistry)
        .addAnnotatedClasses(QueryHistoryEntry.class, QueryMetadataAttribute.class)
        .buildMetadata()
        .buildSessionFactory();
  }

  /**
   * Creates a {@link SessionFactory} for the query history database, dynamically altering the
   * schema to react to potential changes in the length of keys in the metadata table.
   *
   * @param properties A {@link Properties} object that contains the Hibernate SF config.
   * @param queryHistoryProperties Instance of {@link QueryHistoryProperties}.
   * @return a {@link SessionFactory} that can be used to interact with the query history database.
   */
  public static SessionFactory createSessionFactory(
      Properties properties, QueryHistoryProperties queryHistoryProperties) {
    applyConnectionProviderDefault(properties);
    // Integrators belong to the bootstrap registry, and the standard registry below is built from
    // it. Without this step ColumnLengthCustomizer would never be applied.
    BootstrapServiceRegistryBuilder bootstrapRegistryBuilder = new BootstrapServiceRegistryBuilder();
    bootstrapRegistryBuilder.applyIntegrator(new ColumnLengthCustomizer(queryHistoryProperties));

    // Create the service registry with the bootstrap service registry
    ServiceRegistry serviceRegistry =
        new StandardServiceRegistryBuilder(bootstrapRegistryBuilder.build())
            .applySettings(properties)
            .build();

    Metadata metadata =
        new MetadataSources(serviceRegistry)
            .addAnnotatedClasses(QueryHistoryEntry.class, QueryMetadataAttribute.class)
            .buildMetadata();
    return metadata.buildSessionFactory();
  }

  /**
   * Sets Hibernate's provider_class setting on the given object in place; an existing value wins.
   */
  static void applyConnectionProviderDefault(Properties properties) {
    properties.putIfAbsent(
        "hibernate.connection.provider_class", DEFAULT_CONNECTION_PROVIDER);
  }
}
