package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Flowable;

import javax.net.ssl.SSLSession;

import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.LdapMessage;

/** A socket which reads and writes {@link LdapMessage}s. */
public interface LdapSocket extends RxSocket<LdapMessage> {
    /**
     * Returns the SSL session of this socket.
     *
     * @return The SSL session, or null when the socket is not secured by SSL/TLS.
     */
    SSLSession getSslSession();

    /**
     * Returns a property negotiated by the SASL layer of this socket.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value, or null when there is no SASL layer or no such property.
     */
    Object getSaslNegotiatedProperty(String propertyName);

    /**
     * Returns the PROXY protocol header received on this socket.
     *
     * @return The PROXY protocol header, or null when there was none.
     */
    ProxyProtocolHeader getProxyProtocolHeader();

    /**
     * Reads messages continuously.
     *
     * @return A flowable of the messages read, which ends with the read error.
     */
    default Flowable<LdapMessage> read() {
        return read(null).repeat();
    }
}
