/*
 * Wraps a java.net.http client aimed at localhost on a given port. send builds every request, and
 * status, get and runMdx are built on it. runSlowMdx and entryOf are built on awaitEntries, which
 * polls the history listing until its total count matches. None of the methods change the client's
 * state, so tests can reuse one instance for a server.
 */
package com.ixdaro.query.history.private_.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Drives the started server over HTTP: runs MDX queries and calls the query history API. */
final class HistoryClient {

  /**
   * Path prefix of the history REST API; both the tests and awaitEntries join paths onto it.
   */
  static final String API = "/ixdaro/query-history/rest/v1";

  private static final JsonMapper JSON = JsonMapper.builder().build();

  private final HttpClient http = HttpClient.newHttpClient();

  private final String baseUrl;

  HistoryClient(final int port) {
    this.baseUrl = "http://localhost:" + port;
  }

  HttpResponse<String> send(final String method, final String path, final String body) {
    // Brackets and double quotes are percent-encoded because URI.create rejects them, yet filters
    // such as user=["a","b"] need them. Every other character must already be valid in a URI.
    final HttpRequest request =
        HttpRequest.newBuilder(
                URI.create(
                    baseUrl
                        + path.replace("[", "%5B").replace("]", "%5D").replace("\"", "%22")))
            .header("Content-Type", "application/json")
            .method(
                method,
                body == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body))
            .build();
    try {
      // Checked IO and interrupt exceptions are rethrown unchecked, so callers and lambdas need
      // not declare them.
      return http.send(request, HttpResponse.BodyHandlers.ofString());
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }
  }

  int status(final String method, final String path, final String body) {
    return send(method, path, body).statusCode();
  }

  JsonNode get(final String path) {
    final HttpResponse<String> response = send("GET", path, null);
    // The response body is the assertion's description, so a wrong status shows the server's error
    // text.
    assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
    return JSON.readTree(response.body());
  }

  HttpResponse<String> runMdx(
      final String mdx, final Map<String, String> context, final String user) {
    return send(
        "POST",
        "/stubs/mdx",
        JSON.writeValueAsString(Map.of("mdx", mdx, "context", context, "user", user)));
  }

  CompletableFuture<HttpResponse<String>> runSlowMdx(final String user) {
    // The query asks the engine to run for 60000 ms, long enough to stay RUNNING until a test
    // cancels it. supplyAsync runs the request on the common pool, so this method can return while
    // the request is still pending.
    final CompletableFuture<HttpResponse<String>> answer =
        CompletableFuture.supplyAsync(
            () -> runMdx("SELECT FROM [Cube]", Map.of("stubs.duration", "60000"), user));
    // Returning only once the entry shows RUNNING lets callers cancel or delete it without a race.
    awaitEntries("?status=RUNNING&user=" + user, 1);
    return answer;
  }

  /** The entries of a user, after waiting for the given number of them to match the filter. */
  JsonNode awaitEntries(final String filter, final int count) {
    // Polls every 50 ms for up to 10 seconds, and the final assertion turns a timeout into a
    // failure that shows the last count. The loop stops as soon as the total equals count, so a
    // check for 0 passes on the first read if nothing matches yet.
    final long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
    JsonNode page = get(API + "/queries" + filter);
    while (page.get("pagination").get("totalItems").asInt() != count
        && System.nanoTime() < deadline) {
      pause();
      page = get(API + "/queries" + filter);
    }
    assertThat(page.get("pagination").get("totalItems").asInt()).isEqualTo(count);
    return page.get("data");
  }

  private static void pause() {
    try {
      Thread.sleep(50);
    } catch (final InterruptedException e) {
      // The interrupt flag is restored before rethrowing, so callers can still see it.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  /** The only entry of a user. */
  JsonNode entryOf(final String user) {
    // Waits for exactly one entry of the user, so each user name must belong to a single query
    // within one database.
    return awaitEntries("?user=" + user, 1).get(0);
  }
}
