/*
 * Owns a lazily started, fixed-size worker pool for horde jobs and tracks how many submitted jobs
 * have not yet finished. start and shutdown are synchronized, so the pool is created or torn down
 * only once at a time. submit starts the pool on demand and counts each job up before queueing it.
 * The count goes down when the job ends or fails, or when shutdown drops it.
 */
package com.pelvodor.theyarelegion.async;

import com.pelvodor.theyarelegion.TheyAreLegion;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

final class AsyncHordeExecutor {
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
    private static final AtomicInteger IN_FLIGHT_JOBS = new AtomicInteger();
    /**
     * volatile so that submit and isRunning, which are not synchronized, see the latest pool or
     * null.
     */
    private static volatile ExecutorService executor;
    private static volatile int workerCount;

    private AsyncHordeExecutor() {
    }

    static synchronized void start() {
        if (executor != null) {
            return;
        }

        workerCount = resolveWorkerCount();
        executor = Executors.newFixedThreadPool(workerCount, threadFactory());
        TheyAreLegion.LOGGER.info("[HordeAsync] Started horde worker pool with {} thread(s).", workerCount);
    }

    static synchronized void shutdown() {
        ExecutorService current = executor;
        if (current == null) {
            return;
        }

        executor = null;
        workerCount = 0;
        // Tasks that never started are counted off here; interrupted ones count themselves off as they end.
        IN_FLIGHT_JOBS.addAndGet(-current.shutdownNow().size());
        TheyAreLegion.LOGGER.info("[HordeAsync] Stopped horde worker pool.");
    }

    static <T> CompletableFuture<T> submit(String taskName, Supplier<T> supplier) {
        // Because start is called here, a submit after shutdown brings up a fresh pool.
        start();
        IN_FLIGHT_JOBS.incrementAndGet();
        // Re-read after start because a concurrent shutdown may already have cleared the pool; in
        // that case the count taken just above is given back and a failed future is returned.
        ExecutorService current = executor;
        if (current == null) {
            IN_FLIGHT_JOBS.decrementAndGet();
            return CompletableFuture.failedFuture(new IllegalStateException("Horde async executor is stopped."));
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (Throwable throwable) {
                TheyAreLegion.LOGGER.error("[HordeAsync] Worker task '{}' failed.", taskName, throwable);
                throw throwable;
            } finally {
                IN_FLIGHT_JOBS.decrementAndGet();
            }
        }, current);
    }

    static int workerCount() {
        return workerCount;
    }

    static int inFlightJobs() {
        return IN_FLIGHT_JOBS.get();
    }

    static boolean isRunning() {
        return executor != null;
    }

    // A positive configured value is clamped to 1..8; otherwise a third of the processors, at most 4.
    private static int resolveWorkerCount() {
        int configured = LegionConfig.asyncMaxWorkerThreads;
        if (configured > 0) {
            return Math.max(1, Math.min(8, configured));
        }

        int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
        return Math.max(1, Math.min(4, processors / 3));
    }

    private static ThreadFactory threadFactory() {
        return runnable -> {
            // Thread numbers come from a static counter, so they keep rising across restarts;
            // daemon threads do not keep the JVM alive at exit.
            Thread thread = new Thread(runnable, "TheyAreLegion-HordeWorker-" + THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((failedThread, throwable) ->
                    TheyAreLegion.LOGGER.error("[HordeAsync] Uncaught worker failure in {}.", failedThread.getName(), throwable));
            return thread;
        };
    }
}
