package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Completable;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLSession;

import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.ExtendedResult;

/** The server side of one client connection, given to the handler factory of an {@link LdapServer}. */
public interface LdapSession {

    /**
     * Returns a completable which completes once the session has ended.
     *
     * @return The completable to watch for close.
     */
    Completable onClose();

    /** Closes the connection at once. */
    void disconnect();

    /**
     * Sends a notice of disconnection, then closes the connection.
     *
     * @param resultCode The result code of the notice.
     * @param diagnosticMessage The diagnostic message of the notice.
     */
    void disconnect(ResultCode resultCode, CharSequence diagnosticMessage);

    /**
     * Returns the local address of the connection.
     *
     * @return The local address.
     */
    InetSocketAddress getLocalAddress();

    /**
     * Returns the address of the client.
     *
     * @return The remote address.
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Returns the security strength factor of the connection: the stronger of its TLS and SASL layers.
     *
     * @return The security strength factor, 0 without a security layer.
     */
    int getSecurityStrengthFactor();

    /**
     * Returns the TLS session of the connection.
     *
     * @return The TLS session, or {@code null}.
     */
    SSLSession getSslSession();

    /**
     * Sends an unsolicited notification (message id 0) to the client.
     *
     * @param notification The notification.
     * @return The completable which sends it.
     */
    Completable sendUnsolicitedNotification(ExtendedResult notification);

    /**
     * Returns the PROXY protocol header received on the connection.
     *
     * @return The header, or {@code null}.
     */
    ProxyProtocolHeader getProxyProtocolHeader();
}
