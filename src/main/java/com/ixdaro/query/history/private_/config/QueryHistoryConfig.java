package com.ixdaro.query.history.private_.config;

import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.query.history.private_.HibernateQueryHistoryUtils;
import com.ixdaro.query.history.private_.QueryHistory;
import com.ixdaro.query.history.private_.QueryHistoryProperties;
import com.ixdaro.query.history.private_.dao.HibernateQueryHistoryDaoProvider;
import com.ixdaro.query.history.private_.dao.IQueryHistoryDaoProvider;

import jakarta.annotation.PreDestroy;

import java.util.Properties;

import org.hibernate.SessionFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for initializing and managing the Query History feature. This class sets up
 * the necessary beans required for persisting query history in a database.
 *
 * <p>The configuration includes:
 *
 * <ul>
 *   <li>Database configuration properties
 *   <li>Hibernate SessionFactory initialization
 *   <li>QueryHistoryDaoProvider for database operations
 *   <li>QueryHistory bean for accessing query history data
 *   <li>Lifecycle management for proper resource cleanup
 * </ul>
 *
 */
@Configuration
public class QueryHistoryConfig {
  /**
   * Prefix bound by queryHistoryProperties; every query-history setting, including the database
   * properties handed to Hibernate, is read from under it.
   */
  public static final String QUERY_HISTORY_NAMESPACE = "atoti.server.query-history";

  /** Stored for a public cleanup method to be called in the preDestroy method. */
  private IActivePivotManager activePivotManager;

  /** Stored for a public cleanup method to be called in the preDestroy method. */
  private QueryHistory queryHistory;

  /**
   * Creates the query-history properties bean.
   *
   * @return a new instance of QueryHistoryProperties bound to the configured namespace
   */
  @Bean
  @ConfigurationProperties(QUERY_HISTORY_NAMESPACE)
  public QueryHistoryProperties queryHistoryProperties() {
    return new QueryHistoryProperties();
  }

  /**
   * Creates and configures a Hibernate SessionFactory for query history persistence.
   *
   * @param queryHistoryProperties the query-history properties bean
   * @return a configured SessionFactory for query history operations
   */
  @Bean
  public SessionFactory queryHistorySessionFactory(
      @Qualifier("queryHistoryProperties") QueryHistoryProperties queryHistoryProperties) {
    // The database sub-properties and the whole properties bean are both passed, so the factory
    // sees connection settings and other query-history options together.
    Properties properties = queryHistoryProperties.getDatabase();
    return HibernateQueryHistoryUtils.createSessionFactory(properties, queryHistoryProperties);
  }

  /**
   * Creates a Hibernate-based implementation of the IQueryHistoryDaoProvider interface.
   *
   * @param sessionFactory the SessionFactory used for database operations
   * @return a HibernateQueryHistoryDaoProvider instance for database interactions
   */
  @Bean
  public IQueryHistoryDaoProvider hibernateQueryHistoryDaoProvider(
      SessionFactory sessionFactory) {
    return new HibernateQueryHistoryDaoProvider(sessionFactory);
  }

  /**
   * Creates and configures the QueryHistory bean which provides access to query history data.
   *
   * @param queryHistoryDaoProvider the DAO provider for database operations
   * @param activePivotManager the pivot manager, may be null when no cubes are configured
   * @param queryHistoryProperties the query-history properties bean
   * @return a QueryHistory instance configured with the provided dependencies
   */
  @Bean
  public QueryHistory queryHistory(
      IQueryHistoryDaoProvider queryHistoryDaoProvider,
      @Nullable IActivePivotManager activePivotManager,
      QueryHistoryProperties queryHistoryProperties) {
    // Kept in fields together with the manager so cleanup can detach this same instance from the
    // pivots it was registered on.
    queryHistory =
        new QueryHistory(queryHistoryDaoProvider, activePivotManager, queryHistoryProperties);
    this.activePivotManager = activePivotManager;
    // The manager is nullable when no cubes are configured; then no cancellation listener is
    // registered and cleanup has nothing to undo.
    if (activePivotManager != null) {
      for (IMultiVersionActivePivot pivot : activePivotManager.getActivePivots().values()) {
        // Only the MultiVersionActivePivot implementation exposes listener registration; pivots of
        // any other IMultiVersionActivePivot type are skipped without error.
        if (pivot instanceof MultiVersionActivePivot multiVersionActivePivot) {
          multiVersionActivePivot.addQueryCancellationListener(queryHistory);
        }
      }
    }
    return queryHistory;
  }

  /**
   * Unsubscribes the query history from the query cancellation listeners of every
   * {@link MultiVersionActivePivot} when the application context is being destroyed.
   */
  @PreDestroy
  public void cleanup() {
    // Both fields stay null if queryHistory() never ran or had no manager; cleanup then does
    // nothing.
    if (activePivotManager != null && queryHistory != null) {
      // Pivots are read from the manager again at shutdown, so this set can differ from the one
      // seen when the listeners were added.
      for (IMultiVersionActivePivot pivot : activePivotManager.getActivePivots().values()) {
        if (pivot instanceof MultiVersionActivePivot multiVersionActivePivot) {
          multiVersionActivePivot.removeQueryCancellationListener(queryHistory);
        }
      }
    }
  }
}
