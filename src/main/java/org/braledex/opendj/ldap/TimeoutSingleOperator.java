package org.braledex.opendj.ldap;

import io.reactivex.SingleObserver;
import io.reactivex.SingleOperator;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.time.Clock;
import java.util.function.Supplier;

/**
 * A {@link SingleOperator} that signals the error provided by the given supplier
 * if the source does not emit an item within the period of the given {@link TimeoutScheduler}.
 * The time used is that provided by the given {@link Clock} on a best-effort basis
 * (i.e. the timeout might not fire if time goes backwards).
 */
final class TimeoutSingleOperator<T> implements SingleOperator<T, T> {

    private final TimeoutScheduler timeoutScheduler;
    private final Clock clock;
    private final long timeoutMillis;
    private final Supplier<Throwable> onTimeOut;

    TimeoutSingleOperator(final Clock clock, final TimeoutScheduler scheduledTaskQueue,
            final Supplier<Throwable> onTimeOut) {
        this.clock = clock;
        this.timeoutScheduler = scheduledTaskQueue;
        this.timeoutMillis = scheduledTaskQueue.getPeriodMillis();
        this.onTimeOut = onTimeOut;
    }

    @Override
    public SingleObserver<? super T> apply(final SingleObserver<? super T> observer) {
        return new TimeoutSubscriber(observer);
    }

    private final class TimeoutSubscriber implements SingleObserver<T>, TimeoutScheduler.TimeoutEventListener,
            Disposable {
        private final SingleObserver<? super T> downstream;

        private volatile long subscriptionTimestamp;
        private volatile Disposable upstream;
        private volatile boolean disposed;

        TimeoutSubscriber(final SingleObserver<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Only the first upstream is accepted.
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;
                downstream.onSubscribe(this);
                // The timeout starts when the subscription is made, not when the item is
                // requested.
                subscriptionTimestamp = clock.millis();
                try {
                    timeoutScheduler.scheduleAtFixedRate(this);
                } catch (final IllegalStateException e) {
                    // Scheduling failed, so the source is cancelled and the error is delivered
                    // directly. Setting disposed makes a later upstream error be dropped rather
                    // than reported globally.
                    disposed = true;
                    upstream.dispose();
                    downstream.onError(e);
                }
            }
        }

        @Override
        public boolean checkForTimeout(final long currentTime) {
            // For example, subscribing at 1000 with a 500 ms period gives no timeout at 1499 and a
            // timeout at 1500. A clock that goes backwards gives a negative idle time and no
            // timeout.
            final long idleTime = currentTime - subscriptionTimestamp;
            if (idleTime >= timeoutMillis) {
                disposeAndPropagateTimeoutError(onTimeOut.get());
            }
            return true;
        }

        private void disposeAndPropagateTimeoutError(Throwable error) {
            disposed = true;
            upstream.dispose();
            // Timeout, success and error each deliver a signal only if removeScheduledTask returns
            // true, which keeps the downstream from seeing two terminal signals.
            if (timeoutScheduler.removeScheduledTask(this)) {
                downstream.onError(error);
            }
        }

        @Override
        public void onSuccess(T value) {
            if (timeoutScheduler.removeScheduledTask(this)) {
                downstream.onSuccess(value);
            }
        }

        @Override
        public void onError(Throwable error) {
            if (timeoutScheduler.removeScheduledTask(this)) {
                downstream.onError(error);
            } else if (!disposed) {
                // This check avoids sending 2 notifications of the onError
                // signal, one from the timeout and one from the upstream.
                RxJavaPlugins.onError(error);
            }
        }

        @Override
        public void dispose() {
            // Setting disposed makes an upstream error that arrives after cancellation be dropped
            // silently.
            disposed = true;
            timeoutScheduler.removeScheduledTask(this);
            upstream.dispose();
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

    }

}
