/*
 * Times named operations across threads and condenses them into one summary line. Callers take a
 * start stamp with begin and pass it with a metric name to record, which adds the elapsed
 * nanoseconds to a per-name Metric in a shared static map. statsLine reports only the names in
 * REPORT_ORDER that have samples, and reset drops every metric. Metrics recorded under any other
 * name are kept but never reported.
 */
package com.pelvodor.theyarelegion.simulation;

import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class LegionPerf {
    public static final String ASYNC_PATH_TICK = "asyncPath";
    public static final String MATERIALIZATION_TICK = "materialization";
    public static final String PHYSICAL_SPAWN_TICK = "physicalSpawn";
    public static final String PHYSICAL_COUNT_SCAN = "physicalCountScan";
    public static final String SPAWN_BURST = "spawnBurst";
    public static final String PREPARED_SLOT_SPAWN = "preparedSlots";

    /**
     * A fixed order keeps the summary stable, since the map's iteration order is not.
     */
    private static final String[] REPORT_ORDER = {
            ASYNC_PATH_TICK,
            MATERIALIZATION_TICK,
            PHYSICAL_SPAWN_TICK,
            PHYSICAL_COUNT_SCAN,
            SPAWN_BURST,
            PREPARED_SLOT_SPAWN
    };

    private static final Map<String, Metric> METRICS = new ConcurrentHashMap<>();

    private LegionPerf() {
    }

    public static long begin() {
        return System.nanoTime();
    }

    /**
     * A non-positive start stamp is dropped without recording, and a negative elapsed time is
     * stored as 0.
     */
    public static void record(String metricName, long startedNanos) {
        if (startedNanos <= 0L) {
            return;
        }
        recordNanos(metricName, Math.max(0L, System.nanoTime() - startedNanos));
    }

    public static String statsLine() {
        StringJoiner joiner = new StringJoiner(", ", "perf ", "");
        int reported = 0;
        for (String name : REPORT_ORDER) {
            Metric metric = METRICS.get(name);
            if (metric == null || metric.count() <= 0L) {
                continue;
            }
            joiner.add(name + "=" + metric.summary());
            reported++;
        }
        // Returns the line "perf no samples" when none of the listed metrics has data.
        return reported == 0 ? "perf no samples" : joiner.toString();
    }

    public static void reset() {
        METRICS.clear();
    }

    private static void recordNanos(String metricName, long nanos) {
        // computeIfAbsent gives concurrent first records of a name one shared Metric.
        METRICS.computeIfAbsent(metricName, ignored -> new Metric()).record(nanos);
    }

    private static final class Metric {
        private final LongAdder totalNanos = new LongAdder();
        private final LongAdder count = new LongAdder();
        private final AtomicLong maxNanos = new AtomicLong();

        private void record(long nanos) {
            totalNanos.add(nanos);
            count.increment();
            updateMax(nanos);
        }

        private long count() {
            return count.sum();
        }

        private String summary() {
            // The floor of 1 guards the division; statsLine only calls this once count is
            // positive. Example: 3 samples totalling 4,500,000 ns give an average of 1.500ms.
            long samples = Math.max(1L, count());
            double averageMs = (totalNanos.sum() / (double) samples) / 1_000_000.0D;
            double maxMs = maxNanos.get() / 1_000_000.0D;
            return String.format(Locale.ROOT, "avg %.3fms max %.3fms n=%d", averageMs, maxMs, samples);
        }

        /**
         * The compare-and-set loop retries until the stored maximum is at least nanos, so
         * concurrent updates never lower it.
         */
        private void updateMax(long nanos) {
            long current = maxNanos.get();
            while (nanos > current && !maxNanos.compareAndSet(current, nanos)) {
                current = maxNanos.get();
            }
        }
    }
}
