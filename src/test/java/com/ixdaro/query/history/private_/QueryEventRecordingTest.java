/*
 * Starts only the configuration-properties and query history auto-configurations, with a mocked
 * pivot manager and an in-memory H2 database. It then pushes a started event and a done event for
 * one query id through the static QueryEventDispatcher. Afterwards the history bean must hold one
 * successful entry carrying the username, an end date and the single metadata attribute from the
 * started event. No engine runs, so the test relies on the store receiving whatever the dispatcher
 * sends while the context is up.
 */
package com.ixdaro.query.history.private_;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.springboot.query.history.starter.private_.QueryHistoryAutoConfiguration;
import com.ixdaro.tech.observability.internal.query.QueryDoneEvent;
import com.ixdaro.tech.observability.internal.query.QueryEventDispatcher;
import com.ixdaro.tech.observability.internal.query.QueryId;
import com.ixdaro.tech.observability.internal.query.QueryMetadata;
import com.ixdaro.tech.observability.internal.query.QueryStartedEvent;
import com.ixdaro.tech.observability.internal.query.QueryStatus;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** Job 1: query events dispatched by the engine are recorded in the history store. */
class QueryEventRecordingTest {

  @Test
  void startedThenDoneEventsLeaveSuccessfulEntryWithMetadata() {
    new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(
                ConfigurationPropertiesAutoConfiguration.class,
                QueryHistoryAutoConfiguration.class))
        .withBean(IActivePivotManager.class, () -> mock(IActivePivotManager.class))
        .withPropertyValues(
            "atoti.server.query-history.database.hibernate.connection.url=jdbc:h2:mem:recording",
            "atoti.server.query-history.database.hibernate.hbm2ddl.auto=create-drop")
        .run(
            context -> {
              // The id string 42 is also the key used below to read the entry back.
              final QueryId id = new QueryId("42");
              QueryEventDispatcher.dispatch(
                  new QueryStartedEvent(
                      id,
                      "SELECT FROM [Cube]",
                      "node",
                      null,
                      "alice",
                      Instant.now(),
                      new QueryMetadata("MDX", Map.of("team", "risk"))));
              // The done event carries only the id and an end time. Status, username and metadata
              // come from the started event, so that event has to be dispatched first.
              QueryEventDispatcher.dispatch(new QueryDoneEvent(id, Instant.now()));

              final EntryWithMetadata stored =
                  context.getBean(QueryHistory.class).retrieveQueryHistoryById("42");
              assertThat(stored.entry().getStatus()).isEqualTo(QueryStatus.SUCCESSFUL);
              assertThat(stored.entry().getUsername()).isEqualTo("alice");
              assertThat(stored.entry().getEndDate()).isNotNull();
              // Only the team attribute is stored as metadata; the query type given in
              // QueryMetadata is not among the attributes.
              assertThat(stored.metadata())
                  .singleElement()
                  .satisfies(
                      attribute -> {
                        assertThat(attribute.getName()).isEqualTo("team");
                        assertThat(attribute.getValue()).isEqualTo("risk");
                      });
            });
  }
}
