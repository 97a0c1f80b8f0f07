package com.ixdaro.tech.observability.internal.health;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the JVM's threads at a fixed interval and logs, at WARN, each thread found BLOCKED on the
 * same lock at two scans in a row.
 */
public class BlockedThreadWatchdog implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(BlockedThreadWatchdog.class);

  /** Scheduler running the scans, on one daemon thread. */
  private final ScheduledExecutorService scheduler;

  /** Lock each thread was blocked on at the previous scan, by thread id. */
  private Map<Long, String> previouslyBlocked = Map.of();

  /**
   * Starts scanning.
   *
   * @param scanIntervalMs the interval between two scans, in ms
   */
  public BlockedThreadWatchdog(final long scanIntervalMs) {
    this.scheduler =
        Executors.newSingleThreadScheduledExecutor(
            runnable -> {
              final Thread thread = new Thread(runnable, "blocked-thread-watchdog");
              thread.setDaemon(true);
              return thread;
            });
    this.scheduler.scheduleAtFixedRate(
        this::scan, scanIntervalMs, scanIntervalMs, TimeUnit.MILLISECONDS);
  }

  /** Compares the blocked threads with those of the previous scan, and logs the ones still blocked. */
  private void scan() {
    final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    final Map<Long, String> blocked = new HashMap<>();
    for (final ThreadInfo info : threads.dumpAllThreads(false, false)) {
      if (info == null || info.getThreadState() != Thread.State.BLOCKED) {
        continue;
      }
      final long threadId = info.getThreadId();
      final String lockName = info.getLockName();
      blocked.put(threadId, lockName);
      if (lockName != null && lockName.equals(previouslyBlocked.get(threadId))) {
        final StringBuilder stack = new StringBuilder();
        for (final StackTraceElement element : info.getStackTrace()) {
          stack.append(System.lineSeparator()).append("\tat ").append(element);
        }
        LOGGER.warn(
            "Thread '{}' is blocked on {} held by '{}'.{}",
            info.getThreadName(),
            lockName,
            info.getLockOwnerName(),
            stack);
      }
    }
    previouslyBlocked = blocked;
  }

  /** Stops scanning. */
  @Override
  public void close() {
    scheduler.shutdownNow();
  }
}
