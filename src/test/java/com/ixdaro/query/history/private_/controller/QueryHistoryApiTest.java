/*
 * Runs the server on a random port with an in-memory H2 history store and drives it through
 * HistoryClient. MDX queries go in through the /stubs/mdx endpoint, and entries are read,
 * filtered, paged, cancelled and deleted through the history REST API. The tests share one cached
 * Spring context and one database, so each test uses its own user names to keep its entries apart.
 * Every test that starts a slow query cancels it before returning. A few tests send events
 * straight to QueryEventDispatcher to store entries that an MDX call would not produce.
 */
package com.ixdaro.query.history.private_.controller;

import static com.ixdaro.query.history.private_.controller.HistoryClient.API;
import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.stubs.server.StubServer;
import com.ixdaro.tech.observability.internal.query.QueryEventDispatcher;
import com.ixdaro.tech.observability.internal.query.QueryFailedEvent;
import com.ixdaro.tech.observability.internal.query.QueryId;
import com.ixdaro.tech.observability.internal.query.QueryMetadata;
import com.ixdaro.tech.observability.internal.query.QueryStartedEvent;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.JsonNode;

/** The query history jobs, driven over HTTP on the started server with its stand-in engine. */
@SpringBootTest(
    classes = StubServer.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {
      "atoti.server.query-history.database.hibernate.connection.url=jdbc:h2:mem:api",
      "atoti.server.query-history.database.hibernate.hbm2ddl.auto=create-drop",
      "atoti.server.node.instance.name=node-a"
    })
class QueryHistoryApiTest {

  private static final String MDX = "SELECT [Measures].[pnl.SUM] ON COLUMNS FROM [Cube]";

  // PATCH body that asks for cancellation; the tests below expect 400 for any other target status.
  private static final String CANCEL = "{\"status\":\"CANCELLED\"}";

  @LocalServerPort
  private int port;

  private HistoryClient client;

  // The port is known only once Spring has injected the field, so the client is built here rather
  // than in a field initializer.
  @BeforeEach
  void connect() {
    client = new HistoryClient(port);
  }

  @Test
  void recordsQueryRunByEngine() {
    // Context entries prefixed with metadata. come back as query metadata without the prefix, here
    // team=risk.
    assertThat(client.runMdx(MDX, Map.of("metadata.team", "risk"), "rec").statusCode())
        .isEqualTo(200);

    final JsonNode entry = client.entryOf("rec");
    assertThat(entry.get("status").asString()).isEqualTo("SUCCESSFUL");
    assertThat(entry.get("type").asString()).isEqualTo("MDX");
    assertThat(entry.get("query").asString()).isEqualTo(MDX);
    assertThat(entry.get("nodeName").asString()).isEqualTo("node-a");
    assertThat(entry.get("endDate").isNull()).isFalse();
    assertThat(entry.get("queryMetadata").get("team").asString()).isEqualTo("risk");
  }

  @Test
  void recordsFailedQueryWithItsCause() {
    // A time limit of 0 against a 1000 ms run makes the query fail, and the cause text is kept
    // under the failureCause metadata key.
    client.runMdx(MDX, Map.of("stubs.duration", "1000", "queriesTimeLimit", "0"), "failing");

    final JsonNode entry = client.entryOf("failing");
    assertThat(entry.get("status").asString()).isEqualTo("FAILED");
    assertThat(entry.get("queryMetadata").get("failureCause").asString()).contains("timed out");
  }

  @Test
  void readsOneEntryById() {
    client.runMdx(MDX, Map.of(), "reader");
    final String id = client.entryOf("reader").get("id").asString();

    assertThat(client.get(API + "/query/" + id).get("username").asString()).isEqualTo("reader");
    // An unknown id gives 404 rather than an empty body.
    assertThat(client.status("GET", API + "/query/unknown", null)).isEqualTo(404);
  }

  @Test
  void readsEntryWithoutQueryText() {
    // With a null query text, the entry must still be readable along with its metadata.
    QueryEventDispatcher.dispatch(
        new QueryStartedEvent(
            new QueryId("no-text"),
            null,
            "node-a",
            null,
            "textless",
            Instant.now(),
            new QueryMetadata("MDX", Map.of("team", "risk"))));

    assertThat(client.get(API + "/query/no-text").get("queryMetadata").get("team").asString())
        .isEqualTo("risk");
  }

  @Test
  void readsFailedEntryWhoseCauseHasNoMessage() {
    final QueryId id = new QueryId("no-message");
    QueryEventDispatcher.dispatch(
        new QueryStartedEvent(
            id, MDX, "node-a", null, "silent", Instant.now(), new QueryMetadata("MDX", Map.of())));
    // A cause without a message is still stored under failureCause, as a JSON null rather than a
    // missing key.
    QueryEventDispatcher.dispatch(
        new QueryFailedEvent(id, Instant.now(), new IllegalStateException()));

    final JsonNode metadata = client.get(API + "/query/no-message").get("queryMetadata");
    assertThat(metadata.has("failureCause")).isTrue();
    assertThat(metadata.get("failureCause").isNull()).isTrue();
    // entryOf also confirms that the failed event changed the status of the entry it started.
    assertThat(client.entryOf("silent").get("status").asString()).isEqualTo("FAILED");
  }

  @Test
  void pagesFilteredQueries() {
    // Three runs at page_size=2 make two pages. page=1 is the second page, holding the one
    // remaining entry, so pages count from 0.
    for (int i = 0; i < 3; i++) {
      client.runMdx(MDX, Map.of(), "pager");
    }

    final JsonNode secondPage = client.get(API + "/queries?user=pager&page=1&page_size=2");
    assertThat(secondPage.get("data")).hasSize(1);
    assertThat(secondPage.get("pagination").get("totalItems").asInt()).isEqualTo(3);
    assertThat(secondPage.get("pagination").get("totalPages").asInt()).isEqualTo(2);
    // An array in a filter matches any listed value, so pager or nobody returns all three runs.
    assertThat(client.get(API + "/queries?user=[\"pager\",\"nobody\"]&type=MDX").get("data"))
        .hasSize(3);
  }

  @Test
  void filtersOnStartAndEndDates() {
    client.runMdx(MDX, Map.of(), "dated");
    client.entryOf("dated");

    // Wide start bounds include the entry, while end bounds set far in the past or future exclude
    // it. %2B encodes the plus sign of the offset, which a query string would otherwise read as a
    // space.
    client.awaitEntries(
        "?user=dated&started_after=2000-01-01T00:00:00Z&started_before=2100-01-01T00:00:00Z", 1);
    client.awaitEntries("?user=dated&ended_before=2000-01-01T00:00:00%2B01:00", 0);
    client.awaitEntries("?user=dated&ended_after=2100-01-01T00:00:00Z", 0);
  }

  @Test
  void filtersOnEveryRequestedMetadataKey() {
    client.runMdx(MDX, Map.of("metadata.team", "a", "metadata.desk", "x"), "meta");
    client.runMdx(MDX, Map.of("metadata.team", "a", "metadata.desk", "y"), "meta");
    client.runMdx(MDX, Map.of("metadata.team", "b", "metadata.desk", "x"), "meta");
    client.awaitEntries("?user=meta", 3);

    // Different metadata keys combine as AND, while an array under one key is OR. Team a or b with
    // desk x matches two of the three runs.
    client.awaitEntries("?user=meta&metadata.team=a&metadata.desk=x", 1);
    client.awaitEntries("?user=meta&metadata.team=[\"a\",\"b\"]&metadata.desk=x", 2);
    client.awaitEntries("?user=meta&metadata.team=c", 0);
  }

  @Test
  void filtersOnDurationsOfFinishedQueries() {
    // The 600 ms run passes min_duration=500, and the default-length run passes
    // max_duration=PT0.5S, so each bound matches one entry. The still-running slow query is left
    // out of every duration filter, which is why min_duration=0 gives 2. Durations are accepted
    // both as plain milliseconds and as ISO-8601.
    client.runMdx(MDX, Map.of("stubs.duration", "600"), "timed");
    client.runMdx(MDX, Map.of(), "timed");
    final CompletableFuture<HttpResponse<String>> running = client.runSlowMdx("timed");

    client.awaitEntries("?user=timed&min_duration=500", 1);
    client.awaitEntries("?user=timed&max_duration=PT0.5S", 1);
    client.awaitEntries("?user=timed&min_duration=0", 2);
    // Cancelling the slow query before the test ends keeps it from running for 60 seconds in the
    // shared server.
    client.status("PATCH", API + "/queries?status=RUNNING", CANCEL);
    running.join();
  }

  @Test
  void rejectsBadFilters() {
    // Each bad value gives 400: an unknown status, a date that is not ISO-8601, a non-numeric page
    // and a negative duration.
    assertThat(client.status("GET", API + "/queries?status=DONE", null)).isEqualTo(400);
    assertThat(client.status("GET", API + "/queries?started_after=today", null)).isEqualTo(400);
    assertThat(client.status("GET", API + "/queries?page=first", null)).isEqualTo(400);
    assertThat(client.status("GET", API + "/queries?min_duration=-5", null)).isEqualTo(400);
  }

  @Test
  void rerunsStoredMdxForItsPlan() {
    client.runMdx(MDX, Map.of(), "planner");
    final String id = client.entryOf("planner").get("id").asString();

    // Fetching the plan reruns the stored MDX with a PT30S timeout, which shows up in the plan
    // context as queriesTimeLimit 30.
    final JsonNode plan = client.get(API + "/query/" + id + "/query-plan?timeout=PT30S").get(0);
    assertThat(plan.get("cube").asString()).isEqualTo("Cube");
    assertThat(plan.get("measures").get(0).asString()).isEqualTo("pnl.SUM");
    assertThat(plan.get("context").get("queriesTimeLimit").asString()).isEqualTo("30");
    assertThat(client.status("GET", API + "/query/unknown/query-plan", null)).isEqualTo(404);
  }

  @Test
  void cancelsOneRunningQuery() {
    client.runMdx(MDX, Map.of(), "ended");
    final CompletableFuture<HttpResponse<String>> running = client.runSlowMdx("cancelled");
    final String id = client.entryOf("cancelled").get("id").asString();

    // Query 1 has ended; its id is also the running query's epoch.
    assertThat(client.status("PATCH", API + "/query/1", CANCEL)).isEqualTo(404);

    // Only CANCELLED is accepted as a target status; FAILED is refused with 400 even for a running
    // query.
    assertThat(client.status("PATCH", API + "/query/" + id, "{\"status\":\"FAILED\"}"))
        .isEqualTo(400);
    assertThat(client.status("PATCH", API + "/query/" + id, CANCEL)).isEqualTo(204);
    // The cancelled request returns early instead of running its full 60 seconds, and its body
    // reports the cancellation.
    assertThat(running.join().body()).contains("was cancelled");
    assertThat(client.entryOf("cancelled").get("status").asString()).isEqualTo("CANCELLED");
    // A second cancel gives 404 because the query is no longer running.
    assertThat(client.status("PATCH", API + "/query/" + id, CANCEL)).isEqualTo(404);
  }

  @Test
  void cancelsAllRunningQueries() {
    final CompletableFuture<HttpResponse<String>> first = client.runSlowMdx("bulk1");
    final CompletableFuture<HttpResponse<String>> second = client.runSlowMdx("bulk2");

    // Bulk cancel accepts only the status=RUNNING filter and refuses any other status with 400.
    assertThat(client.status("PATCH", API + "/queries?status=FAILED", CANCEL)).isEqualTo(400);
    assertThat(client.status("PATCH", API + "/queries?status=RUNNING", CANCEL)).isEqualTo(204);
    CompletableFuture.allOf(first, second).join();
    // Both entries must end as CANCELLED, found through the user array filter.
    client.awaitEntries("?status=CANCELLED&user=[\"bulk1\",\"bulk2\"]", 2);
  }

  @Test
  void deletesOneFinishedEntry() {
    client.runMdx(MDX, Map.of(), "deleted");
    final String id = client.entryOf("deleted").get("id").asString();
    final CompletableFuture<HttpResponse<String>> running = client.runSlowMdx("undeletable");
    final String runningId = client.entryOf("undeletable").get("id").asString();

    // A running entry cannot be deleted, so it gets 400. After the finished entry is deleted, both
    // reading it and deleting it again give 404.
    assertThat(client.status("DELETE", API + "/query/" + runningId, null)).isEqualTo(400);
    assertThat(client.status("DELETE", API + "/query/" + id, null)).isEqualTo(204);
    assertThat(client.status("GET", API + "/query/" + id, null)).isEqualTo(404);
    assertThat(client.status("DELETE", API + "/query/" + id, null)).isEqualTo(404);
    client.status("PATCH", API + "/query/" + runningId, CANCEL);
    running.join();
  }

  @Test
  void deletesFilteredEntriesButNotRunningOnes() {
    client.runMdx(MDX, Map.of("metadata.team", "a"), "purged");
    client.runMdx(MDX, Map.of("metadata.team", "a"), "kept");
    final CompletableFuture<HttpResponse<String>> running = client.runSlowMdx("purged");

    // Deleting by status RUNNING is refused. Deletes filtered by user and metadata remove only
    // finished entries, so the running purged query survives both calls and the kept user's entry
    // is untouched.
    assertThat(client.status("DELETE", API + "/queries?status=RUNNING", null)).isEqualTo(400);
    assertThat(client.status("DELETE", API + "/queries?user=purged&metadata.team=a", null))
        .isEqualTo(204);
    assertThat(client.status("DELETE", API + "/queries?user=purged", null)).isEqualTo(204);
    assertThat(client.entryOf("purged").get("status").asString()).isEqualTo("RUNNING");
    client.entryOf("kept");
    client.status("PATCH", API + "/queries?status=RUNNING", CANCEL);
    running.join();
  }
}
