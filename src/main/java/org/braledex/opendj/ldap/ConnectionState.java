package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braledex.opendj.ldap.messages.ExtendedResult;

/**
 * The state of a connection and its listeners. A connection is valid until it is closed or fails; each of
 * these terminal events is told to the listeners once.
 */
public final class ConnectionState {
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    /** Guarded by this. */
    private boolean closed;
    /** Guarded by this; null while the connection has not failed. */
    private LdapException connectionError;
    /** Guarded by this. */
    private boolean disconnectNotification;

    /** Creates a valid connection state without listeners. */
    public ConnectionState() {
        // Nothing to do.
    }

    /**
     * Adds a listener. On a closed or failed connection the listener is told at once and is not added.
     *
     * @param listener The listener.
     * @return {@code true} if the listener was added and is the first one.
     */
    public boolean addConnectionEventListener(final ConnectionEventListener listener) {
        final boolean isClosed;
        final LdapException error;
        final boolean isDisconnectNotification;
        synchronized (this) {
            if (!closed && connectionError == null) {
                listeners.add(listener);
                return listeners.size() == 1;
            }
            isClosed = closed;
            error = connectionError;
            isDisconnectNotification = disconnectNotification;
        }
        if (error != null) {
            listener.handleConnectionError(isDisconnectNotification, error);
        }
        if (isClosed) {
            listener.handleConnectionClosed();
        }
        return false;
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener.
     */
    public void removeConnectionEventListener(final ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /** Marks the connection closed and tells the listeners, unless it was already closed. */
    public void handleConnectionClosed() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        for (final ConnectionEventListener listener : listeners) {
            listener.handleConnectionClosed();
        }
        listeners.clear();
    }

    /**
     * Marks the connection failed and tells the listeners, unless it was already closed or failed.
     *
     * @param isDisconnectNotification {@code true} if the server sent a notice of disconnection.
     * @param error The connection error.
     */
    public void handleConnectionError(final boolean isDisconnectNotification, final LdapException error) {
        synchronized (this) {
            if (closed || connectionError != null) {
                return;
            }
            connectionError = error;
            disconnectNotification = isDisconnectNotification;
        }
        for (final ConnectionEventListener listener : listeners) {
            listener.handleConnectionError(isDisconnectNotification, error);
        }
    }

    /**
     * Tells the listeners of an unsolicited notification while the connection is valid.
     *
     * @param notification The notification.
     */
    public void handleUnsolicitedNotification(final ExtendedResult notification) {
        if (isValid()) {
            for (final ConnectionEventListener listener : listeners) {
                listener.handleUnsolicitedNotification(notification);
            }
        }
    }

    /**
     * Returns whether the connection is neither closed nor failed.
     *
     * @return {@code true} if the connection is valid.
     */
    public synchronized boolean isValid() {
        return !closed && connectionError == null;
    }

    /**
     * Returns whether the connection has been closed.
     *
     * @return {@code true} if the connection is closed.
     */
    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Returns a completable which completes when the connection is valid, or fails with the connection
     * error (failed) or with CLIENT_SIDE_USER_CANCELLED (closed).
     *
     * @return The completable checking the connection state.
     */
    public Completable ensureSocketNotClosed() {
        return Completable.defer(() -> {
            synchronized (this) {
                if (connectionError != null) {
                    return Completable.error(connectionError);
                } else if (closed) {
                    return Completable.error(LdapException.newLdapException(
                            ResultCode.CLIENT_SIDE_USER_CANCELLED, "The connection has been closed"));
                }
            }
            return Completable.complete();
        });
    }
}
