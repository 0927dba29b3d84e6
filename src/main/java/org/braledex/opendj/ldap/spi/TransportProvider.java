package org.braledex.opendj.ldap.spi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.function.Consumer;

import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.LdapSocketAcceptor;
import org.braledex.opendj.io.LdapSocketConnector;
import org.braledex.util.Options;

/**
 * This Service Provider Interface (SPI) allows external transport components to
 * be used by the LDAP SDK.
 */
public interface TransportProvider {

    /**
     * Get the name associated with this transport service provider.
     *
     * @return The name associated with this transport service provider.
     */
    String getName();

    /**
     * Creates a new {@link LdapSocketConnector} connecting to the specified host and port
     * using the provided options.
     *
     * @param host
     *          The Internet Protocol host name or address of the destination to connect to.
     * @param port
     *          The Internet Protocol port number to connect to.
     * @param options
     *          The options for the returned socket connector.
     * @return A new socket connector.
     */
    LdapSocketConnector newLdapSocketConnector(String host, int port, Options options);

    /**
     * Binds a new server listening on the provided addresses with the provided options.
     *
     * @param addresses
     *          The local addresses to listen on.
     * @param options
     *          The options for the returned socket acceptor.
     * @param socketHandlerConsumer
     *          The consumer invoked with LdapSocket.
     * @return The listening LDAP socket acceptor.
     * @throws IOException
     *          If the server could not be bound.
     */
    LdapSocketAcceptor newLdapSocketAcceptor(Set<InetSocketAddress> addresses, Options options,
                                             Consumer<LdapSocket> socketHandlerConsumer) throws IOException;
}
