// Stand-in for the cube engine's cube (the host server's engine cannot be had here). It runs a
// query by waiting for the time the context's "stubs.duration" asks for, and fires the query
// events the engine fires.
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.IQueryCancellationListener;
import com.ixdaro.activepivot.server.json.api.queryplan.JsonQueryPlanData;
import com.ixdaro.tech.logging.common.internal.MdcConstants;
import com.ixdaro.tech.observability.internal.query.QueryDoneEvent;
import com.ixdaro.tech.observability.internal.query.QueryEventDispatcher;
import com.ixdaro.tech.observability.internal.query.QueryFailedEvent;
import com.ixdaro.tech.observability.internal.query.QueryId;
import com.ixdaro.tech.observability.internal.query.QueryMetadata;
import com.ixdaro.tech.observability.internal.query.QueryStartedEvent;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** A cube, which runs queries and tells its listeners when they are cancelled. */
public class MultiVersionActivePivot implements IMultiVersionActivePivot {

  private static final Logger LOGGER = LoggerFactory.getLogger(MultiVersionActivePivot.class);

  /** Context key of the time a query takes to run, in ms: the stand-in's knob for slow queries. */
  public static final String DURATION_CONTEXT_KEY = "stubs.duration";

  /** Context key of the time limit of a query, in seconds. */
  public static final String TIME_LIMIT_CONTEXT_KEY = "queriesTimeLimit";

  /** Prefix of the context keys passed on as user-defined query metadata. */
  public static final String METADATA_CONTEXT_PREFIX = "metadata.";

  /** Query ids, unique across cubes. */
  private static final AtomicLong QUERY_IDS = new AtomicLong();

  /** The measures an MDX query names. */
  private static final Pattern MEASURE = Pattern.compile("\\[Measures]\\.\\[([^]]+)]");

  /** The cube name. */
  private final String name;

  /** The node the cube runs on. */
  private final String nodeName;

  /** The epoch the queries run on; the stand-in's cubes never change. */
  private final long epochId = 1;

  /** Running queries by id; a query stops early when its latch is released. */
  private final NavigableMap<Long, CountDownLatch> runningQueries = new ConcurrentSkipListMap<>();

  /** Listeners told of cancellations. */
  private final List<IQueryCancellationListener> cancellationListeners =
      new CopyOnWriteArrayList<>();

  /**
   * Creates a cube.
   *
   * @param name the cube name
   * @param nodeName the node the cube runs on
   */
  public MultiVersionActivePivot(final String name, final String nodeName) {
    this.name = name;
    this.nodeName = nodeName;
  }

  /**
   * Runs an MDX query, firing its start event, then its done or failed event.
   *
   * @param context the query context
   * @param mdx the MDX query
   * @return the plan of the query
   */
  public JsonQueryPlanData execute(final Map<String, String> context, final String mdx) {
    final long queryId = QUERY_IDS.incrementAndGet();
    final QueryId id = new QueryId(Long.toString(queryId));
    final CountDownLatch cancellation = new CountDownLatch(1);
    final long startNanos = System.nanoTime();
    runningQueries.put(queryId, cancellation);
    LOGGER.info("Query {} runs on cube {}: {}", queryId, name, mdx);
    try {
      QueryEventDispatcher.dispatch(
          new QueryStartedEvent(
              id,
              mdx,
              nodeName,
              currentTraceId(),
              MDC.get(MdcConstants.USER_NAME_MDC_PROP),
              Instant.now(),
              new QueryMetadata("MDX", userDefinedMetadata(context))));
      final long duration = Long.parseLong(context.getOrDefault(DURATION_CONTEXT_KEY, "0"));
      final String timeLimit = context.get(TIME_LIMIT_CONTEXT_KEY);
      final long waited =
          timeLimit == null
              ? duration
              : Math.min(duration, TimeUnit.SECONDS.toMillis(Long.parseLong(timeLimit)));
      if (isCancelledWithin(cancellation, waited)) {
        throw new CancellationException("Query " + queryId + " was cancelled.");
      }
      if (waited < duration) {
        throw new IllegalStateException(
            "Query " + queryId + " timed out: its time limit is " + timeLimit + " s.");
      }
      QueryEventDispatcher.dispatch(new QueryDoneEvent(id, Instant.now()));
      return new JsonQueryPlanData(
          name,
          measures(mdx),
          context,
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
    } catch (RuntimeException e) {
      QueryEventDispatcher.dispatch(new QueryFailedEvent(id, Instant.now(), e));
      throw e;
    } finally {
      runningQueries.remove(queryId);
    }
  }

  /**
   * Returns the running queries, one line {@code EpochId=<epoch>,QueryId=<id>} each.
   *
   * @return the running queries
   */
  public String getRunningQueries() {
    return runningQueries.keySet().stream()
        .map(queryId -> "EpochId=" + epochId + ",QueryId=" + queryId)
        .collect(Collectors.joining("\n"));
  }

  /**
   * Cancels a running query: tells the listeners, then stops the query, which ends as failed. A
   * query that is not running is left alone.
   *
   * @param epochId the epoch the query runs on
   * @param queryId the query id
   */
  public void killRunningQuery(final long epochId, final long queryId) {
    final CountDownLatch cancellation = runningQueries.get(queryId);
    if (cancellation == null) {
      return;
    }
    for (final IQueryCancellationListener listener : cancellationListeners) {
      listener.onQueryCancelled(name, epochId, queryId);
    }
    cancellation.countDown();
  }

  /** Cancels every running query, reporting them to the listeners first; done at shutdown. */
  public void cancelRunningQueries() {
    final List<Long> cancelled = List.copyOf(runningQueries.keySet());
    for (final IQueryCancellationListener listener : cancellationListeners) {
      listener.onRunningQueriesCancelled(cancelled);
    }
    for (final Long queryId : cancelled) {
      final CountDownLatch cancellation = runningQueries.get(queryId);
      if (cancellation != null) {
        cancellation.countDown();
      }
    }
  }

  /**
   * Adds a cancellation listener.
   *
   * @param listener the listener
   */
  public void addQueryCancellationListener(final IQueryCancellationListener listener) {
    cancellationListeners.add(listener);
  }

  /**
   * Removes a cancellation listener.
   *
   * @param listener the listener
   */
  public void removeQueryCancellationListener(final IQueryCancellationListener listener) {
    cancellationListeners.remove(listener);
  }

  /** Waits for the given time unless the query is cancelled; an interrupted wait cancels it. */
  private static boolean isCancelledWithin(final CountDownLatch cancellation, final long millis) {
    try {
      return cancellation.await(millis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return true;
    }
  }

  private static String currentTraceId() {
    final SpanContext spanContext = Span.current().getSpanContext();
    return spanContext.isValid() ? spanContext.getTraceId() : null;
  }

  private static Map<String, String> userDefinedMetadata(final Map<String, String> context) {
    final Map<String, String> metadata = new HashMap<>();
    context.forEach(
        (key, value) -> {
          if (key.startsWith(METADATA_CONTEXT_PREFIX)) {
            metadata.put(key.substring(METADATA_CONTEXT_PREFIX.length()), value);
          }
        });
    return metadata;
  }

  private static List<String> measures(final String mdx) {
    final Set<String> measures = new LinkedHashSet<>();
    final Matcher matcher = MEASURE.matcher(mdx);
    while (matcher.find()) {
      measures.add(matcher.group(1));
    }
    return List.copyOf(measures);
  }
}
