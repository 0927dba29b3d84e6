package org.braledex.opendj.ldap;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Closeables;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * All the connections in a shared connection pool are established by the same single {@link LdapClient}.
 *
 * <p>
 * Connections are created on demand when every existing connection has reached the max number of
 * concurrent requests, and are otherwise shared amongst callers.
 * <p>
 * Closing this pool closes the underlying client.
 */
public final class SharedConnectionPool implements ConnectionPool {
    /** Default max concurrent requests of an LDAP server. */
    private static final int MAX_CONCURRENT_REQUESTS_VALUE =
                                    LdapServer.MAX_CONCURRENT_REQUESTS.getDefaultValue().intValue();

    private final LdapClient client;
    private final AtomicReferenceArray<SharedLdapClientSocket> sharedSockets;

    /**
     * Holds one real connection that is shared among callers. Its slot in the pool is filled
     * before the connection is established, so concurrent callers wait on the same attempt rather
     * than opening more connections.
     */
    static final class SharedLdapClientSocket implements Closeable {
        private final SingleSubject<LdapClientSocket> socketSubject = SingleSubject.create();
        private LdapClientSocket realSocket;
        /** For testing purposes only. */
        @VisibleForTesting
        final AtomicInteger activeRequestCount = new AtomicInteger();

        /**
         * Returns a special {@link LdapClientSocket} that allows the underlying connection to
         * be shared.
         *
         * @return
         *          A {@code Single} providing a particular {@link LdapClientSocket} associated
         *          with the underlying connection, suitable for sharing an underlying connection.
         */
        private Single<LdapClientSocket> share() {
            // Each subscriber gets a new view only after socketSubject succeeds. onSuccess sets
            // realSocket before it signals, so every view sees the established socket, and closing
            // a view never closes the shared one.
            return socketSubject
                    .map(ignored -> new PooledLdapClientSocket());
        }

        private void onSuccess(final LdapClientSocket socket) {
            realSocket = socket;
            socketSubject.onSuccess(socket);
        }

        private void onError(final Throwable error) {
            socketSubject.onError(error);
        }

        @Override
        public void close() {
            // Closes the real socket once it is established, or at once if it already is. A failed
            // connection has nothing to close, so its error is ignored.
            socketSubject.subscribe(LdapClientSocket::close, ignored -> { });
        }

        @VisibleForTesting
        final class PooledLdapClientSocket implements LdapClientSocket, ConnectionEventListener {
            private final ConnectionState connectionState = new ConnectionState();

            @Override
            public void handleConnectionClosed() {
                // Nothing to do: the pool is notified through its own listener.
            }

            @Override
            public void handleConnectionError(final boolean isDisconnectNotification, final LdapException error) {
                // Forward any events received in order to propagate them from the realSocket
                // to the PooledLdapClientSocket.
                connectionState.handleConnectionError(isDisconnectNotification, error);
            }

            @Override
            public void handleUnsolicitedNotification(final ExtendedResult notification) {
                connectionState.handleUnsolicitedNotification(notification);
            }

            @Override
            public Flowable<Response> send(final Request request, final RequestHandle handle) {
                // The count goes up on subscription and down on completion, error or cancellation.
                // The pool reads it to decide whether this connection is full.
                return realSocket.send(request, handle)
                                 .doOnSubscribe(subscription -> activeRequestCount.incrementAndGet())
                                 .doFinally(activeRequestCount::decrementAndGet);
            }

            @Override
            public boolean isClosed() {
                return connectionState.isClosed();
            }

            @Override
            public boolean isValid() {
                return realSocket.isValid() && !isClosed();
            }

            @Override
            public void addConnectionEventListener(final ConnectionEventListener listener) {
                Reject.ifNull(listener);
                // The view subscribes itself to the real socket only when connectionState returns
                // true, so it can forward errors and notifications to its own listeners.
                if (connectionState.addConnectionEventListener(listener)) {
                    realSocket.addConnectionEventListener(this);
                }
            }

            @Override
            public void removeConnectionEventListener(final ConnectionEventListener listener) {
                Reject.ifNull(listener);
                connectionState.removeConnectionEventListener(listener);
            }

            @Override
            public void close(final UnbindRequest request, final String reason) {
                // Only this view is closed; the shared connection stays open.
                connectionState.handleConnectionClosed();
                // Stops forwarding the real socket's events to this closed view. The real socket
                // and any other views are unaffected.
                realSocket.removeConnectionEventListener(this);
            }

            @VisibleForTesting
            AtomicInteger getActiveRequestCount() {
                return activeRequestCount;
            }
        }
    }

    /**
     * Creates a new connection pool backed by the provided client.
     *
     * @param client
     *          The client to be used for creating the shared connections.
     * @param poolSize
     *          The maximum number of connections that the pool will create; once this max is
     *          reached, the existing connections are shared.
     */
    public SharedConnectionPool(final LdapClient client, final int poolSize) {
        this.sharedSockets = new AtomicReferenceArray<>(poolSize);
        this.client = client;
    }

    /**
     * Returns a {@link LdapClientSocket} that is backed by a connection shared among multiple callers.
     * When every connection has reached the max concurrent requests, the least loaded one is reused.
     *
     * @return A {@code Single} providing a new {@link LdapClientSocket}, without ever blocking.
     */
    @Override
    public Single<LdapClientSocket> connect() {
        // Loop until we can return a shared connection.
        int quietestSharedSocketIndex;
        SharedLdapClientSocket sharedSocket;
        while (true) {
            // This index points either to an empty slot or to the best existing connection.
            quietestSharedSocketIndex = getQuietestSharedSocketIndex(sharedSockets);

            sharedSocket = sharedSockets.get(quietestSharedSocketIndex);
            // The slot may hold a connection that is still being established. share() then waits
            // for its outcome instead of starting another attempt.
            if (sharedSocket != null) {
                // Reuse existing shared connection.
                return sharedSocket.share();
            }
            // No existing shared connection: create a new shared connection.
            sharedSocket = new SharedLdapClientSocket();
            // Only the caller that wins this CAS establishes the connection. A caller that loses
            // tries again and will usually reuse the winner's socket.
            if (sharedSockets.compareAndSet(quietestSharedSocketIndex, null, sharedSocket)) {
                break;
            }
        }
        // The new shared connection must be established now.
        doConnect(sharedSocket, quietestSharedSocketIndex);

        return sharedSocket.share();
    }

    private void doConnect(final SharedLdapClientSocket sharedSocket, final int index) {
        client.connect().subscribe(
            socket -> connectionSucceeded(sharedSocket, index, socket),
            error -> connectionFailed(sharedSocket, index, error));
    }

    private void connectionSucceeded(final SharedLdapClientSocket sharedSocket, final int index,
            final LdapClientSocket socket) {
        // Clear the backing shared connection when the real connection closes.
        socket.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void handleConnectionError(final boolean isDisconnectNotification,
                    final LdapException error) {
                // The slot is cleared only if it still holds this shared socket, so a replacement
                // placed there later is left alone.
                sharedSockets.compareAndSet(index, sharedSocket, null);
            }

            @Override
            public void handleConnectionClosed() {
                sharedSockets.compareAndSet(index, sharedSocket, null);
            }

            @Override
            public void handleUnsolicitedNotification(final ExtendedResult notification) {
                // No action necessary.
            }
        });
        // The listener is registered before waiting callers are released, so a close or error is
        // never missed.
        sharedSocket.onSuccess(socket);
    }

    private void connectionFailed(final SharedLdapClientSocket sharedSocket, final int index,
            final Throwable error) {
        // Indicate that the connection is not being created anymore.
        sharedSockets.compareAndSet(index, sharedSocket, null);
        // The slot is cleared before waiting callers get the error, so a new connect() can start a
        // fresh attempt in this slot.
        sharedSocket.onError(error);
    }

    /**
     * Closes the shared connections and the client backing this pool.
     */
    @Override
    public void close() {
        for (int i = 0; i < sharedSockets.length(); i++) {
            Closeables.closeSilently(sharedSockets.get(i));
        }
        Closeables.closeSilently(client);
    }

    @VisibleForTesting
    static int getQuietestSharedSocketIndex(final AtomicReferenceArray<SharedLdapClientSocket> sharedSockets) {
        int quietestIndex = 0;
        // Start with the highest possible count so that any connection is quieter.
        int quietestActiveRequestCount = Integer.MAX_VALUE;
        // The first empty slot or non-full connection wins. If every connection is at or above the
        // limit M, the lowest count wins, and ties go to the lowest index. For example, counts
        // {M+2, M, M+1} give index 1.
        for (int i = 0; i < sharedSockets.length(); i++) {
            final SharedLdapClientSocket sharedSocket = sharedSockets.get(i);
            if (sharedSocket == null) {
                // The connection has not been created: use it.
                return i;
            }
            final int activeRequestCount = sharedSocket.activeRequestCount.get();
            if (activeRequestCount < MAX_CONCURRENT_REQUESTS_VALUE) {
                // This connection has not reached the max concurrent request limit: use it.
                return i;
            }
            if (activeRequestCount < quietestActiveRequestCount) {
                quietestIndex = i;
                quietestActiveRequestCount = activeRequestCount;
            }
        }
        // No connection is available immediately: use the least full one.
        return quietestIndex;
    }

    @Override
    public String toString() {
        return "Shared connection pool[" + sharedSockets.length() + "]";
    }
}
