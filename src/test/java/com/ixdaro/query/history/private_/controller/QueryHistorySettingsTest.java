/*
 * Starts the full server several times, each with its own named in-memory H2 database and extra
 * settings. It checks behaviour at shutdown and restart, under field size limits, and with the
 * history turned off. start builds the command line and clientOf reads the port the server bound.
 * Each test pairs them inside try-with-resources, which closes the context.
 */
package com.ixdaro.query.history.private_.controller;

import static com.ixdaro.query.history.private_.controller.HistoryClient.API;
import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.stubs.server.StubServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import tools.jackson.databind.JsonNode;

/** The query history under other settings, and across a restart of the server. */
class QueryHistorySettingsTest {

  /**
   * Every setting is passed as --key=value, and database names the H2 database. DB_CLOSE_DELAY=-1
   * keeps that database in memory after the context closes, so a later start under the same name
   * sees its data.
   */
  private static ConfigurableApplicationContext start(
      final String database, final String... properties) {
    final Stream<String> settings =
        Stream.of(
            "server.port=0",
            "atoti.server.query-history.database.hibernate.connection.url=jdbc:h2:mem:"
                + database
                + ";DB_CLOSE_DELAY=-1");
    // Command-line arguments, so that they override the server's application.properties.
    return new SpringApplicationBuilder(StubServer.class)
        .run(
            Stream.concat(settings, Stream.of(properties))
                .map(setting -> "--" + setting)
                .toArray(String[]::new));
  }

  /**
   * With server.port=0 the server picks its own port, and Spring publishes it as
   * local.server.port.
   */
  private static HistoryClient clientOf(final ConfigurableApplicationContext context) {
    return new HistoryClient(
        Integer.parseInt(context.getEnvironment().getProperty("local.server.port")));
  }

  @Test
  void runningQueriesAreCancelledAtShutdown() {
    final CompletableFuture<HttpResponse<String>> running;
    // Closing the context while the slow query runs is what should cancel it.
    try (ConfigurableApplicationContext server = start("restart")) {
      running = clientOf(server).runSlowMdx("interrupted");
    }
    // The response arrives early only because shutdown ended the query; otherwise the join would
    // wait the full 60 seconds.
    assertThat(running.join().body()).contains("was cancelled");

    // A second server on the same database name reads the entry written before the shutdown, with
    // its final status.
    try (ConfigurableApplicationContext restarted = start("restart")) {
      assertThat(clientOf(restarted).entryOf("interrupted").get("status").asString())
          .isEqualTo("CANCELLED");
    }
  }

  @Test
  void fieldLimitsSizeColumnsAndTruncateValues() throws Exception {
    // The limits are 20 for query text, 8 for standard fields and 6 for metadata values. They both
    // size the columns and cut the stored values.
    try (ConfigurableApplicationContext server =
        start(
            "limits",
            "atoti.server.query-history.field-limits.query=20",
            "atoti.server.query-history.field-limits.standard-field=8",
            "atoti.server.query-history.field-limits.metadata-value=6")) {
      final HistoryClient client = clientOf(server);
      client.runMdx(
          "SELECT [Measures].[pnl.SUM] ON COLUMNS FROM [Cube]",
          Map.of("metadata.team", "quantitative"),
          "a-long-user-name");

      final JsonNode entry = client.get(API + "/queries").get("data").get(0);
      // Each cut value keeps the limit minus three characters and adds three dots: 17 + 3 = 20 for
      // the query, 5 + 3 = 8 for the username and 3 + 3 = 6 for the team value.
      assertThat(entry.get("query").asString()).isEqualTo("SELECT [Measures]...");
      assertThat(entry.get("username").asString()).isEqualTo("a-lon...");
      assertThat(entry.get("queryMetadata").get("team").asString()).isEqualTo("qua...");
      // The schema is read over the Hibernate session's JDBC connection to check that the limits
      // became column sizes. The attribute name column takes the standard-field limit, and the
      // names are upper case because H2 stores unquoted identifiers that way.
      try (var session = server.getBean(SessionFactory.class).openSession()) {
        final int[] sizes =
            session.doReturningWork(
                connection ->
                    new int[] {
                      columnSize(connection, "QUERYHISTORYENTRY", "QUERY"),
                      columnSize(connection, "QUERYMETADATAATTRIBUTE", "ATTRIBUTENAME")
                    });
        assertThat(sizes).containsExactly(20, 8);
      }
    }
  }

  private static int columnSize(final Connection connection, final String table, final String name)
      throws SQLException {
    // The result of next is not checked, so a missing column makes getInt fail instead of
    // returning a size.
    final ResultSet column = connection.getMetaData().getColumns(null, null, table, name);
    column.next();
    return column.getInt("COLUMN_SIZE");
  }

  @Test
  void disabledStarterServesNoHistory() {
    try (ConfigurableApplicationContext server =
        start("disabled", "atoti.server.query-history.enabled=false")) {
      final HistoryClient client = clientOf(server);
      // With the history disabled, queries still run but the history API answers 404.
      assertThat(client.runMdx("SELECT FROM [Cube]", Map.of(), "nobody").statusCode())
          .isEqualTo(200);
      assertThat(client.status("GET", API + "/queries", null)).isEqualTo(404);
    }
  }
}
