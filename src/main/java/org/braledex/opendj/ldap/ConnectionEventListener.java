package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.ExtendedResult;

/** A listener of the events of an {@link LdapClientSocket}. */
public interface ConnectionEventListener {

    /** Called once the connection has been closed by its user. */
    void handleConnectionClosed();

    /**
     * Called once the connection has failed.
     *
     * @param isDisconnectNotification {@code true} if the server sent a notice of disconnection.
     * @param error The error which made the connection fail.
     */
    void handleConnectionError(boolean isDisconnectNotification, LdapException error);

    /**
     * Called for each unsolicited notification received from the server.
     *
     * @param notification The notification.
     */
    void handleUnsolicitedNotification(ExtendedResult notification);
}
