/*
 * Offers two ways to run work: post it to the main looper through a lazily built Handler, or hand
 * it to one static executor. The executor keeps no idle core threads and passes each task straight
 * to a thread through a SynchronousQueue. It starts a new thread whenever none is free and lets
 * idle ones end after sixty seconds. submit and callAsync wrap the work in a FutureTask before
 * executing it, so callers get a handle back.
 */
package com.obririo.tinychat.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static access to the main thread and to one shared pool of background threads. The pool grows
 * with demand, because a worker may wait on a UI task (see ChatRoom's broadcast worker) and a
 * fixed-size pool could then run out of threads. Its threads are daemons.
 */
public class ThreadPool {
    /**
     * At least 4, for example 8 with 4 processors and 4 with 1. The executor below is sized by its
     * own arguments; this value leaves only through getMaxThreads.
     */
    private static final int MAX_THREADS = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);

    private static final ExecutorService executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    // Names are numbered from 1 and unique within the process; daemon threads do
                    // not keep the JVM running.
                    Thread thread = new Thread(r, "ThreadPool-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private static Handler uiHandler;

    /**
     * Passed to the native engine as its own thread limit.
     */
    public static int getMaxThreads() {
        return MAX_THREADS;
    }

    public static Executor getDefaultExecutor() {
        return executor;
    }

    /**
     * Rebuilt when the main looper changes, as it may between test runs in one process.
     */
    private static synchronized Handler getUiHandler() {
        Looper mainLooper = Looper.getMainLooper();
        // The looper is compared by identity, so a new Looper object forces a new Handler.
        if (uiHandler == null || uiHandler.getLooper() != mainLooper) {
            uiHandler = new Handler(mainLooper);
        }
        return uiHandler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Always posts, even from the main thread, so tasks run in the order they were given.
     */
    public static void runOnUiThread(Runnable runnable) {
        getUiHandler().post(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        getUiHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * The delay is counted on the main looper's clock; the task itself decides where its work
     * goes.
     */
    public static void schedule(Runnable runnable, long delayMillis) {
        runOnUiThreadDelayed(runnable, delayMillis);
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void runRequest(Runnable runnable) {
        execute(runnable);
    }

    /**
     * The returned task completes with null once the runnable has run, or with its exception.
     */
    public static FutureTask<Void> submit(Runnable runnable) {
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        // execute is used rather than submit, so the executor adds no second wrapper around the
        // task.
        executor.execute(task);
        return task;
    }

    public static <T> FutureTask<T> callAsync(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        executor.execute(task);
        return task;
    }
}
