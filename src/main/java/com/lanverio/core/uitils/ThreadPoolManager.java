/*
 * Creates three shared executors when the class loads, all running named daemon threads, and wraps
 * submitted tasks so their failures are logged. Computation work goes to a fixed pool sized to the
 * processor count, blocking waits go to an unbounded cached pool, and timed jobs go to a
 * two-thread scheduler. shutdownAll stops all three.
 */
package com.lanverio.core.uitils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * 全局线程池（全部为守护线程，不阻止 JVM 退出）
 */
@Slf4j
public final class ThreadPoolManager {

    /**
     * At least two threads, even on a single-core machine.
     */
    private static final int CPU_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors());

    /** 计算密集型任务（G-code 处理、探测流程等） */
    private static final ExecutorService COMPUTATION_POOL =
            Executors.newFixedThreadPool(CPU_COUNT, daemonFactory("computation"));

    /** 阻塞型 IO 任务（等待设备应答等） */
    private static final ExecutorService IO_POOL =
            Executors.newCachedThreadPool(daemonFactory("io"));

    /** 定时任务 */
    private static final ScheduledExecutorService SCHEDULER_POOL =
            Executors.newScheduledThreadPool(2, daemonFactory("scheduler"));

    private ThreadPoolManager() {
    }

    private static ThreadFactory daemonFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // Threads are numbered per pool and named like 'pool-io-3'.
            Thread thread = new Thread(runnable, "pool-" + name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            // This handler only sees exceptions that escape a thread's run loop. Failures inside
            // tasks given to submit are held in the Future instead, which is why logging wraps
            // those tasks.
            thread.setUncaughtExceptionHandler((t, e) -> log.error("Uncaught exception in {}", t.getName(), e));
            return thread;
        };
    }

    /**
     * Tasks given straight to the returned executors skip the logging wrapper.
     */
    public static Executor getComputationPool() {
        return COMPUTATION_POOL;
    }

    public static ScheduledExecutorService getSchedulerPool() {
        return SCHEDULER_POOL;
    }

    /**
     * 提交计算任务；任务中未捕获的异常会被记录
     */
    public static Future<?> submitComputationTask(Runnable task) {
        return COMPUTATION_POOL.submit(logging(task));
    }

    /**
     * 提交阻塞型 IO 任务；任务中未捕获的异常会被记录
     */
    public static Future<?> submitIoTask(Runnable task) {
        return IO_POOL.submit(logging(task));
    }

    private static Runnable logging(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                log.error("Pool task failed", e);
                // Rethrown so the Future still completes exceptionally and get() reports the
                // failure.
                throw e;
            }
        };
    }

    /**
     * 关闭所有线程池（最多等待 5 秒）
     */
    public static void shutdownAll() {
        ExecutorService[] pools = {COMPUTATION_POOL, IO_POOL, SCHEDULER_POOL};
        for (ExecutorService pool : pools) {
            pool.shutdown();
        }
        for (ExecutorService pool : pools) {
            try {
                // All pools were shut down before this loop, so they drain together; each one gets
                // up to five seconds here before it is forced.
                if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The restored interrupt flag makes awaitTermination throw at once for the
                // remaining pools, so they are forced down too.
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        log.info("All thread pools shut down");
    }
}
