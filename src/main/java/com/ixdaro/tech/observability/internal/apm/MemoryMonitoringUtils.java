package com.ixdaro.tech.observability.internal.apm;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.jspecify.annotations.Nullable;

/** Snapshots of the JVM's memory management, and their description in monitoring reports. */
public final class MemoryMonitoringUtils {

  /** Name of the platform buffer pool of direct buffers. */
  private static final String DIRECT_BUFFER_POOL = "direct";

  private MemoryMonitoringUtils() {}

  /**
   * Memory management figures at one instant.
   *
   * @param heapUsed the heap memory used, in bytes
   * @param directMemoryUsed the direct buffer memory used, in bytes
   * @param gcCount the total number of garbage collections so far
   * @param gcTime the total time spent in garbage collections so far, in ms
   */
  public record MemoryManagementStats(
      long heapUsed, long directMemoryUsed, long gcCount, long gcTime) {}

  /**
   * Takes a snapshot of the memory management figures from the platform MXBeans.
   *
   * @return the current figures
   */
  public static MemoryManagementStats snapshotMemoryManagementInfo() {
    final long heapUsed = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    long directUsed = 0;
    for (final BufferPoolMXBean pool :
        ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
      if (DIRECT_BUFFER_POOL.equals(pool.getName())) {
        directUsed += pool.getMemoryUsed();
      }
    }
    long gcCount = 0;
    long gcTime = 0;
    for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      // A collector that does not report a figure answers -1.
      gcCount += Math.max(0, gc.getCollectionCount());
      gcTime += Math.max(0, gc.getCollectionTime());
    }
    return new MemoryManagementStats(heapUsed, directUsed, gcCount, gcTime);
  }

  /**
   * Appends the memory section of a monitoring report: {@code n/a} without a start snapshot, the
   * start figures while there is no stop snapshot, else the start and stop figures with the
   * garbage collections between them.
   *
   * @param builder the report builder
   * @param start the snapshot taken at the start, if any
   * @param stop the snapshot taken at the stop, if any
   */
  public static void appendMemoryManagementInfo(
      final StringBuilder builder,
      final @Nullable MemoryManagementStats start,
      final @Nullable MemoryManagementStats stop) {
    builder.append("Memory: ");
    if (start == null) {
      builder.append("n/a");
      return;
    }
    builder.append("heap used ");
    LoggingUtils.buildAdaptiveSizeDesc(builder, start.heapUsed());
    if (stop != null) {
      builder.append(" -> ");
      LoggingUtils.buildAdaptiveSizeDesc(builder, stop.heapUsed());
    }
    builder.append(", direct memory used ");
    LoggingUtils.buildAdaptiveSizeDesc(builder, start.directMemoryUsed());
    if (stop != null) {
      builder.append(" -> ");
      LoggingUtils.buildAdaptiveSizeDesc(builder, stop.directMemoryUsed());
      builder.append(", GC count: ").append(stop.gcCount() - start.gcCount());
      builder.append(", GC time: ");
      LoggingUtils.buildAdaptiveTimeDesc(builder, stop.gcTime() - start.gcTime());
    }
  }
}
