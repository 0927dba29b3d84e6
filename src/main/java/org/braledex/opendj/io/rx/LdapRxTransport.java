/*
 * Wraps a byte-level transport so that every connected or accepted socket becomes an LdapRxSocket
 * and is tracked while it is open. A socket registers on creation and deregisters when its close
 * finishes. Closing the transport closes every tracked socket, waits for them, then closes the
 * inner transport.
 */
package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.util.Options;

final class LdapRxTransport implements RxTransport<LdapMessage, LdapSocket> {

    private final RxTransport<LdapMessage, LdapSocket> transport;

    private final Object activeSocketsLock = new Object();
    @GuardedBy("activeSocketsLock")
    private final Set<LdapRxSocket> activeSockets = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Guarded by activeSocketsLock as well; once it is true, new sockets are closed as they
     * arrive.
     */
    private boolean isClosed;

    LdapRxTransport(final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> transport) {
        // Connected sockets decode responses (false), and accepted sockets decode requests (true)
        // using the listener's options.
        this.transport = RxIo.transformTransport("LDAP", transport,
                (connect, options) -> connect.map(socket -> register(new LdapRxSocket(socket, options, false))),
                (accept, serverSocket) -> accept.map(socket -> register(new LdapRxSocket(socket,
                                                                                         serverSocket.getOptions(),
                                                                                         true))));
    }

    private LdapSocket register(final LdapRxSocket ldapSocket) {
        synchronized (activeSocketsLock) {
            // A socket that arrives after close() has begun is closed at once and never tracked.
            if (isClosed) {
                ldapSocket.close();
            } else {
                activeSockets.add(ldapSocket);
                // Removes the socket from the set when its close finishes, whether it completes or
                // fails.
                ldapSocket.onClose().doOnTerminate(() -> deregister(ldapSocket)).subscribe();
            }
        }
        return ldapSocket;
    }

    private void deregister(final LdapRxSocket ldapSocket) {
        synchronized (activeSocketsLock) {
            activeSockets.remove(ldapSocket);
        }
    }

    @Override
    public Single<LdapSocket> connect(final String host, final int port, final Options options) {
        return transport.connect(host, port, options);
    }

    @Override
    public RxServerSocket<LdapMessage, LdapSocket> listen(final InetSocketAddress address, final Options options)
            throws IOException {
        return transport.listen(address, options);
    }

    @Override
    public void close() {
        final List<LdapSocket> ldapSockets;
        synchronized (activeSocketsLock) {
            if (isClosed) {
                return;
            }
            isClosed = true;
            // The set is copied under the lock and the sockets are closed outside it, because
            // deregister takes the same lock as each close finishes.
            ldapSockets = new ArrayList<>(activeSockets);
            activeSockets.clear();
        }
        Flowable.fromIterable(ldapSockets)
                .flatMapCompletable(s -> s.closeWithReason(RxSocket.LOCAL_CLOSE))
                .blockingAwait();
        transport.close();
    }
}
