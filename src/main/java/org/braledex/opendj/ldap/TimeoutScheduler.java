package org.braledex.opendj.ldap;

import com.braledex.opendj.util.ReferenceCountedObject;

import java.io.Closeable;
import java.time.Clock;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.braledex.util.time.Duration;

/**
 * Calls registered {@link TimeoutEventListener}s once every period, with the current time of its
 * clock, while at least one listener is registered.
 */
public class TimeoutScheduler implements Closeable {

    /** Listener called by the scheduler once every period. */
    @FunctionalInterface
    public interface TimeoutEventListener {
        /**
         * Checks for a timeout.
         *
         * @param currentTime
         *            The current time in milliseconds, from the scheduler's clock.
         * @return false to stop receiving calls, true to go on.
         */
        boolean checkForTimeout(long currentTime);
    }

    private final ReferenceCountedObject.Reference<ScheduledExecutorService> scheduler;
    private final long periodMillis;
    private final Set<TimeoutEventListener> listeners = ConcurrentHashMap.newKeySet();
    private volatile Clock clock = Clock.systemUTC();
    /** Guarded by this. */
    private ScheduledFuture<?> task;
    /** Guarded by this. */
    private boolean isClosed;

    /**
     * Creates a scheduler running on the referenced executor. Closing it does not release the
     * reference.
     *
     * @param scheduler
     *            The executor which runs the periodic task.
     * @param period
     *            The period between two timeout checks.
     */
    public TimeoutScheduler(final ReferenceCountedObject.Reference<ScheduledExecutorService> scheduler,
            final Duration period) {
        this.scheduler = scheduler;
        this.periodMillis = period.to(TimeUnit.MILLISECONDS);
    }

    /**
     * Registers a listener, called once every period until it returns false or is removed.
     *
     * @param listener
     *            The listener to register.
     * @throws IllegalStateException
     *             If this scheduler is closed.
     */
    public synchronized void scheduleAtFixedRate(final TimeoutEventListener listener) {
        if (isClosed) {
            throw new IllegalStateException("The timeout scheduler is closed");
        }
        listeners.add(listener);
        if (task == null) {
            task = scheduler.get().scheduleAtFixedRate(this::checkForTimeouts, periodMillis, periodMillis,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener
     *            The listener to remove.
     * @return true if the listener was registered.
     */
    public synchronized boolean removeScheduledTask(final TimeoutEventListener listener) {
        final boolean removed = listeners.remove(listener);
        if (listeners.isEmpty()) {
            cancelTask();
        }
        return removed;
    }

    private void checkForTimeouts() {
        final long now = now();
        for (final TimeoutEventListener listener : listeners) {
            if (!listener.checkForTimeout(now)) {
                removeScheduledTask(listener);
            }
        }
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /**
     * Returns the period between two timeout checks.
     *
     * @return The period in milliseconds.
     */
    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * Returns the current time of this scheduler's clock.
     *
     * @return The current time in milliseconds.
     */
    public long now() {
        return clock.millis();
    }

    /**
     * Replaces the clock of this scheduler.
     *
     * @param clock
     *            The new clock.
     */
    public void setClock(final Clock clock) {
        this.clock = clock;
    }

    /** Stops the periodic task and drops the listeners. Later registrations fail. */
    @Override
    public synchronized void close() {
        isClosed = true;
        listeners.clear();
        cancelTask();
    }
}
