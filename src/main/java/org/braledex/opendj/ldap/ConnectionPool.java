package org.braledex.opendj.ldap;

import static com.braledex.opendj.util.StaticUtils.DEFAULT_SCHEDULER;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.braledex.opendj.ldap.Functions.emptyConsumer;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_EVENT_LISTENER;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_IDLE_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_MAX_SIZE;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_MIN_SIZE;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_SCHEDULER;

import com.braledex.opendj.util.ReferenceCountedObject;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * A pool of connections, all opened by one {@link LdapClient}.
 * <p>
 * {@link #connect()} hands out an idle valid connection, else opens a new one while the pool holds fewer than
 * {@link LdapClients#CONNECTION_POOL_MAX_SIZE} connections, else waits until a connection is released. Closing the
 * socket handed out returns its connection to the pool; a failed or unbound connection is closed instead. Connections
 * idle for longer than {@link LdapClients#CONNECTION_POOL_IDLE_TIMEOUT} (0 = never) are closed, down to
 * {@link LdapClients#CONNECTION_POOL_MIN_SIZE} connections.
 */
public final class ConnectionPool implements LdapClient {
    private final LdapClient client;
    private final int minSize;
    private final int maxSize;
    private final long idleTimeoutNs;
    private final ConnectionPoolEventListener eventListener;
    private final ReferenceCountedObject.Reference<ScheduledExecutorService> scheduler;
    private final ScheduledFuture<?> idleCheck;

    private final Object lock = new Object();
    /** Every open connection, idle or in use. */
    @GuardedBy("lock")
    private final Set<LdapClientSocket> connections = new HashSet<>();
    /** Idle connections, most recently released first. */
    @GuardedBy("lock")
    private final Deque<IdleConnection> idleConnections = new ArrayDeque<>();
    @GuardedBy("lock")
    private final Deque<Waiter> waiters = new ArrayDeque<>();
    @GuardedBy("lock")
    private int pendingConnects;
    @GuardedBy("lock")
    private boolean isClosed;

    /**
     * Creates a connection pool over the given client.
     *
     * @param client the client which opens the pooled connections
     * @param options the pool options ({@code CONNECTION_POOL_*} of {@link LdapClients})
     */
    public ConnectionPool(final LdapClient client, final Options options) {
        Reject.ifNull(client, options);
        this.client = client;
        this.minSize = options.get(CONNECTION_POOL_MIN_SIZE);
        this.maxSize = options.get(CONNECTION_POOL_MAX_SIZE);
        this.eventListener = options.get(CONNECTION_POOL_EVENT_LISTENER);
        final Duration idleTimeout = options.get(CONNECTION_POOL_IDLE_TIMEOUT);
        if (idleTimeout.isZero() || idleTimeout.isUnlimited()) {
            this.idleTimeoutNs = 0;
            this.scheduler = null;
            this.idleCheck = null;
        } else {
            final long periodMs = Math.max(1, idleTimeout.to(MILLISECONDS));
            this.idleTimeoutNs = MILLISECONDS.toNanos(periodMs);
            final ScheduledExecutorService executor = options.get(CONNECTION_POOL_SCHEDULER);
            // A caller's executor is never shut down by the pool.
            final ReferenceCountedObject<ScheduledExecutorService> refCountScheduler = executor != null
                    ? new ReferenceCountedObject<>(() -> executor, emptyConsumer())
                    : DEFAULT_SCHEDULER;
            this.scheduler = refCountScheduler.acquire();
            this.idleCheck = scheduler.get().scheduleWithFixedDelay(this::closeIdleConnections,
                    periodMs, periodMs, MILLISECONDS);
        }
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return Single.<LdapClientSocket>create(emitter -> {
            final Waiter waiter = new Waiter(emitter);
            // Runs when the subscriber goes, and after the socket or an error is emitted.
            emitter.setCancellable(() -> cancel(waiter));
            synchronized (lock) {
                if (!emitter.isDisposed()) {
                    waiters.add(waiter);
                }
            }
            dispatch();
        }).doOnSuccess(socket -> ((PooledLdapClientSocket) socket).isHandedOut = true);
    }

    /** Closes the idle connections and the client, and fails the callers waiting for a connection. */
    @Override
    public void close() {
        final List<Waiter> failed;
        final List<IdleConnection> idle;
        synchronized (lock) {
            if (isClosed) {
                return;
            }
            isClosed = true;
            failed = new ArrayList<>(waiters);
            waiters.clear();
            idle = new ArrayList<>(idleConnections);
            idleConnections.clear();
        }
        if (idleCheck != null) {
            idleCheck.cancel(false);
            scheduler.release();
        }
        idle.forEach(c -> drop(c.socket));
        failed.forEach(w -> w.emitter.tryOnError(poolClosed()));
        client.close();
    }

    private static LdapException poolClosed() {
        return LdapException.newLdapException(ResultCode.CLIENT_SIDE_CONNECT_ERROR, "The connection pool is closed");
    }

    /** Hands idle connections to waiters, opens connections for the others while under the maximum size. */
    private void dispatch() {
        final List<Runnable> actions = new ArrayList<>();
        int connectsToStart = 0;
        synchronized (lock) {
            if (isClosed) {
                waiters.forEach(w -> actions.add(() -> w.emitter.tryOnError(poolClosed())));
                waiters.clear();
            }
            while (!waiters.isEmpty() && !idleConnections.isEmpty()) {
                final LdapClientSocket socket = idleConnections.poll().socket;
                if (!socket.isValid()) {
                    actions.add(() -> drop(socket));
                    continue;
                }
                final Waiter waiter = waiters.poll();
                waiter.socket = new PooledLdapClientSocket(socket);
                actions.add(() -> waiter.emitter.onSuccess(waiter.socket));
            }
            while (waiters.size() > pendingConnects && connections.size() + pendingConnects < maxSize) {
                pendingConnects++;
                connectsToStart++;
            }
        }
        actions.forEach(Runnable::run);
        for (int i = 0; i < connectsToStart; i++) {
            client.connect().subscribe(this::connectionOpened, this::connectionFailed);
        }
    }

    private void connectionOpened(final LdapClientSocket socket) {
        synchronized (lock) {
            pendingConnects--;
            connections.add(socket);
        }
        eventListener.handleConnectionCreated(socket);
        socket.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void handleConnectionClosed() {
                drop(socket);
            }

            @Override
            public void handleConnectionError(final boolean isDisconnectNotification, final LdapException error) {
                drop(socket);
            }

            @Override
            public void handleUnsolicitedNotification(final ExtendedResult notification) {
                // Nothing to do.
            }
        });
        release(socket);
    }

    private void connectionFailed(final Throwable error) {
        final Waiter waiter;
        synchronized (lock) {
            pendingConnects--;
            waiter = waiters.poll();
        }
        if (waiter != null) {
            waiter.emitter.tryOnError(error);
        }
        dispatch();
    }

    /** Returns a connection to the pool, or closes it when it failed, was unbound or the pool is closed. */
    private void release(final LdapClientSocket socket) {
        final boolean isKept;
        synchronized (lock) {
            isKept = !isClosed && socket.isValid() && connections.contains(socket);
            if (isKept) {
                idleConnections.push(new IdleConnection(socket));
            }
        }
        if (isKept) {
            dispatch();
        } else {
            drop(socket);
        }
    }

    /** Removes a connection from the pool and closes it, then serves the waiters. */
    private void drop(final LdapClientSocket socket) {
        final boolean isRemoved;
        synchronized (lock) {
            isRemoved = connections.remove(socket);
            idleConnections.removeIf(c -> c.socket == socket);
        }
        if (isRemoved) {
            socket.close();
            eventListener.handleConnectionClosed(socket);
        }
        dispatch();
    }

    private void cancel(final Waiter waiter) {
        final boolean waiting;
        synchronized (lock) {
            waiting = waiters.remove(waiter);
        }
        // A connection handed to a subscriber which went before receiving it goes back to the pool.
        if (!waiting && waiter.socket != null && !waiter.socket.isHandedOut) {
            waiter.socket.close();
        }
    }

    private void closeIdleConnections() {
        final List<LdapClientSocket> expired = new ArrayList<>();
        synchronized (lock) {
            final long now = System.nanoTime();
            final Iterator<IdleConnection> oldestFirst = idleConnections.descendingIterator();
            while (oldestFirst.hasNext() && connections.size() - expired.size() > minSize) {
                final IdleConnection idle = oldestFirst.next();
                if (now - idle.sinceNs < idleTimeoutNs) {
                    break;
                }
                oldestFirst.remove();
                expired.add(idle.socket);
            }
        }
        expired.forEach(this::drop);
    }

    private static final class IdleConnection {
        private final LdapClientSocket socket;
        private final long sinceNs = System.nanoTime();

        private IdleConnection(final LdapClientSocket socket) {
            this.socket = socket;
        }
    }

    private static final class Waiter {
        private final SingleEmitter<LdapClientSocket> emitter;
        /** The socket handed to this waiter, guarded by the pool's lock. */
        private PooledLdapClientSocket socket;

        private Waiter(final SingleEmitter<LdapClientSocket> emitter) {
            this.emitter = emitter;
        }
    }

    /** The socket handed out: closing it returns the connection to the pool. */
    private final class PooledLdapClientSocket implements LdapClientSocket, ConnectionEventListener {
        private final LdapClientSocket socket;
        private final ConnectionState state = new ConnectionState();
        private final AtomicBoolean isReleased = new AtomicBoolean();
        /** Whether the subscriber of {@link #connect()} received this socket. */
        private volatile boolean isHandedOut;

        private PooledLdapClientSocket(final LdapClientSocket socket) {
            this.socket = socket;
        }

        @Override
        public Flowable<Response> send(final Request request, final RequestHandle handle) {
            return state.ensureSocketNotClosed().andThen(Flowable.defer(() -> socket.send(request, handle)));
        }

        @Override
        public boolean isValid() {
            return state.isValid() && socket.isValid();
        }

        @Override
        public boolean isClosed() {
            return state.isClosed();
        }

        @Override
        public void addConnectionEventListener(final ConnectionEventListener listener) {
            Reject.ifNull(listener);
            // Forwards the connection's events to this socket's listeners while it is in use.
            if (state.addConnectionEventListener(listener)) {
                socket.addConnectionEventListener(this);
            }
        }

        @Override
        public void removeConnectionEventListener(final ConnectionEventListener listener) {
            Reject.ifNull(listener);
            state.removeConnectionEventListener(listener);
        }

        /** The connection stays open for the next user: the unbind request is not sent. */
        @Override
        public void close(final UnbindRequest request, final String reason) {
            if (isReleased.compareAndSet(false, true)) {
                socket.removeConnectionEventListener(this);
                state.handleConnectionClosed();
                release(socket);
            }
        }

        @Override
        public void handleConnectionClosed() {
            state.handleConnectionClosed();
        }

        @Override
        public void handleConnectionError(final boolean isDisconnectNotification, final LdapException error) {
            state.handleConnectionError(isDisconnectNotification, error);
        }

        @Override
        public void handleUnsolicitedNotification(final ExtendedResult notification) {
            state.handleUnsolicitedNotification(notification);
        }
    }
}
