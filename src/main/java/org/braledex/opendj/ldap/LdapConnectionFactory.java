/*
 * Offers blocking connections on top of the reactive LdapClient. getConnection() waits for
 * client.connect(), and each LdapConnection waits on socket.send() for the final result. Errors
 * from both paths go through await, which rethrows them as LdapException.
 */
package org.braledex.opendj.ldap;

import static org.braledex.opendj.ldap.LdapException.newLdapException;

import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Single;

import java.util.Collection;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.util.Options;

/** A factory of blocking connections to one LDAP server, over {@link LdapClients#newLdapClient}. */
public final class LdapConnectionFactory implements ConnectionFactory {
    private final LdapClient client;

    /**
     * Creates a factory of connections to the given server.
     *
     * @param host the server's host name
     * @param port the server's port
     * @param options the options of {@link LdapClients}
     */
    public LdapConnectionFactory(final String host, final int port, final Options options) {
        this.client = LdapClients.newLdapClient(host, port, options);
    }

    @Override
    public Connection getConnection() throws LdapException {
        return new LdapConnection(await(client.connect()));
    }

    /** Closes the underlying client. */
    @Override
    public void close() {
        client.close();
    }

    private static <T> T await(final Single<T> single) throws LdapException {
        // Materializing gives back the error itself; a plain blockingGet would wrap checked
        // exceptions in a RuntimeException.
        final Notification<T> notification = single.materialize().blockingGet();
        if (notification.isOnError()) {
            throw newLdapException(notification.getError());
        }
        return notification.getValue();
    }

    private static final class LdapConnection implements Connection {
        private final LdapClientSocket socket;

        private LdapConnection(final LdapClientSocket socket) {
            this.socket = socket;
        }

        @Override
        public BindResult bind(final BindRequest request) throws LdapException {
            // lastOrError takes the final result. The cast assumes the final response of a bind is
            // a BindResult, and a non-success result is thrown instead.
            return (BindResult) await(socket.send(request).lastOrError());
        }

        @Override
        public Result search(final SearchRequest request, final Collection<? super SearchResultEntry> entries)
                throws LdapException {
            // Entries are added to the collection as they pass, while only a Result gets through
            // the filter. On a failed search, the entries collected so far stay in the collection.
            return (Result) await(socket.send(request).filter(response -> {
                if (response instanceof SearchResultEntry) {
                    entries.add((SearchResultEntry) response);
                }
                return response instanceof Result;
            }).lastOrError());
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
