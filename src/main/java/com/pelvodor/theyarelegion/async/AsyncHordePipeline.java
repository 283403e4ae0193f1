/*
 * Public facade over the package-private executor that exposes start, submit and the status
 * queries unchanged. shutdown first clears the path and materialization systems and then stops the
 * pool. Because submit starts the pool on demand, submitting after shutdown restarts it.
 */
package com.pelvodor.theyarelegion.async;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class AsyncHordePipeline {
    private AsyncHordePipeline() {
    }

    public static void start() {
        AsyncHordeExecutor.start();
    }

    public static void shutdown() {
        HordePathSystem.clear();
        HordeMaterializationSystem.clear();
        AsyncHordeExecutor.shutdown();
    }

    public static <T> CompletableFuture<T> submit(String taskName, Supplier<T> supplier) {
        return AsyncHordeExecutor.submit(taskName, supplier);
    }

    public static int workerCount() {
        return AsyncHordeExecutor.workerCount();
    }

    public static int inFlightJobs() {
        return AsyncHordeExecutor.inFlightJobs();
    }

    public static boolean isRunning() {
        return AsyncHordeExecutor.isRunning();
    }
}
