package org.braledex.opendj.ldap;

/** A listener told by a {@link ConnectionPool} when it creates or closes connections. */
public interface ConnectionPoolEventListener {

    /** A listener which does nothing. */
    ConnectionPoolEventListener NO_OP = new ConnectionPoolEventListener() { };

    /**
     * Called when the pool has created a connection.
     *
     * @param socket The new connection.
     */
    default void handleConnectionCreated(final LdapClientSocket socket) {
        // Nothing by default.
    }

    /**
     * Called when the pool has closed a connection.
     *
     * @param socket The closed connection.
     */
    default void handleConnectionClosed(final LdapClientSocket socket) {
        // Nothing by default.
    }
}
