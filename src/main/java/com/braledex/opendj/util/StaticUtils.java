package com.braledex.opendj.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared constants and resources. */
public final class StaticUtils {
    /** An empty byte array. */
    public static final byte[] EMPTY_BYTES = new byte[0];

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /** A small scheduler of daemon threads, created on first use and shut down after the last release. */
    public static final ReferenceCountedObject<ScheduledExecutorService> DEFAULT_SCHEDULER =
            new ReferenceCountedObject<>(() -> Executors.newScheduledThreadPool(2, r -> {
                final Thread t = new Thread(r, "default-scheduler-" + THREAD_COUNT.incrementAndGet());
                t.setDaemon(true);
                return t;
            }), ScheduledExecutorService::shutdownNow);

    private StaticUtils() {
        // Utility class.
    }
}
