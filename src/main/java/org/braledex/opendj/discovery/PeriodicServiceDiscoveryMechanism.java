package org.braledex.opendj.discovery;

import static com.braledex.opendj.util.StaticUtils.DEFAULT_SCHEDULER;

import com.braledex.opendj.util.ReferenceCountedObject;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * A service discovery mechanism which runs its discovery task periodically and tells its listeners
 * whenever a run reports a change.
 * <p>
 * The task is started on the shared default scheduler by the first listener registration, runs at
 * once and then every {@link #DISCOVERY_INTERVAL}.
 */
public abstract class PeriodicServiceDiscoveryMechanism implements ServiceDiscoveryMechanism {
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

    /** Interval between two discovery runs, defaults to 60 seconds. */
    public static final Option<Duration> DISCOVERY_INTERVAL = Option.withDefault(Duration.duration(60, TimeUnit.SECONDS));

    /** The options of this mechanism, set by the subclass constructor. */
    protected Options options;

    private final List<Consumer<? super ServiceDiscoveryMechanism>> listeners = new CopyOnWriteArrayList<>();
    private ReferenceCountedObject.Reference<ScheduledExecutorService> scheduler;
    private ScheduledFuture<?> scheduledRuns;
    private boolean closed;

    /**
     * Returns the discovery task: it returns {@code true} when the discovered servers changed.
     *
     * @return the discovery task
     */
    abstract Callable<Boolean> getScheduledTask();

    @Override
    public synchronized void registerChangeListener(final Consumer<? super ServiceDiscoveryMechanism> listener) {
        Reject.ifNull(listener);
        Reject.rejectStateIfTrue(closed, "The service discovery mechanism is closed");
        listeners.add(listener);
        if (scheduledRuns == null) {
            final Callable<Boolean> task = getScheduledTask();
            final long intervalMs = options.get(DISCOVERY_INTERVAL).to(TimeUnit.MILLISECONDS);
            scheduler = DEFAULT_SCHEDULER.acquire();
            scheduledRuns = scheduler.get().scheduleWithFixedDelay(
                    () -> runOnce(task), 0, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private void runOnce(final Callable<Boolean> task) {
        try {
            if (task.call()) {
                notifyListeners();
            }
        } catch (Exception e) {
            // A failing run must not stop the next ones.
            logger.error(LocalizableMessage.raw("Service discovery run failed: %s", e));
            logger.traceException(e);
        }
    }

    /** Holding the lock keeps close() from returning while listeners are told. */
    private synchronized void notifyListeners() {
        if (closed) {
            return;
        }
        for (final Consumer<? super ServiceDiscoveryMechanism> listener : listeners) {
            listener.accept(this);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        listeners.clear();
        if (scheduledRuns != null) {
            scheduledRuns.cancel(false);
            scheduler.release();
        }
    }
}
