/*
 * Tests how LdapServer listens, handles options, maps handler errors and selects a transport.
 * handle counts searches and holds them open forever, throws on deletes, fails modifies with BUSY,
 * answers an abandon with a result, and returns a successful bind result for everything else. Each
 * client made by connect is remembered and closed in tearDown before the server.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.braledex.opendj.util.HostPort;

import io.reactivex.rxjava3.core.Flowable;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.braledex.opendj.io.rx.UnknownRxTransportException;
import org.braledex.opendj.ldap.messages.*;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class LdapServerTest {
    /**
     * Port 0 asks for any free port.
     */
    private static final InetSocketAddress LOCAL = new InetSocketAddress("127.0.0.1", 0);
    /**
     * Counts the searches that reached the handler, which shows how many ran at the same time.
     */
    private final AtomicInteger heldSearches = new AtomicInteger();
    private final List<LdapClient> clients = new CopyOnWriteArrayList<>();
    private LdapServer server;

    private Flowable<Response> handle(final Integer id, final Request request) {
        switch (request.getType()) {
        case SEARCH:
            heldSearches.incrementAndGet();
            return Flowable.never();
        case DELETE:
            // Thrown directly from the handler rather than inside a Flowable. Clients are expected
            // to see it as OTHER with this message.
            throw new IllegalStateException("handler bug");
        case MODIFY:
            return Flowable.error(LdapException.newLdapException(BUSY, "busy"));
        case ABANDON:
            return Flowable.just(Responses.newResult(SUCCESS));
        default:
            return Flowable.just(Responses.newBindResult(SUCCESS));
        }
    }

    private void start(final InetSocketAddress... addresses) throws Exception {
        // Every session shares this test's handle method.
        server = new LdapServer(Set.of(addresses), session -> this::handle);
    }

    @AfterEach
    void tearDown() {
        clients.forEach(LdapClient::close);
        if (server != null) {
            server.close();
        }
    }

    private LdapClientSocket connect(final InetSocketAddress address) {
        final LdapClient client =
                LdapClients.newLdapClient(address.getHostString(), address.getPort(), Options.defaultOptions());
        clients.add(client);
        return client.connect().timeout(5, SECONDS).blockingGet();
    }

    private static ResultCode bind(final LdapClientSocket socket) {
        return ((Result) socket.send(newSimpleBindRequest("cn=u", "pw".toCharArray()))
                               .timeout(5, SECONDS).blockingLast()).getResultCode();
    }

    private static LdapException error(final LdapClientSocket socket, final Request request) {
        return (LdapException) assertThrows(RuntimeException.class,
                () -> socket.send(request).timeout(5, SECONDS).blockingLast()).getCause();
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Waits up to 500 checks at 10 ms, about 5 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void listensOnEveryAddressUntilCloseEndsListenersAndSessions() throws Exception {
        start(LOCAL, new InetSocketAddress("127.0.0.2", 0));
        final Set<InetSocketAddress> addresses = server.getSocketAddresses();
        assertEquals(2, addresses.size());
        assertTrue(addresses.contains(server.firstSocketAddress()));
        final List<LdapClientSocket> sockets = new ArrayList<>();
        for (final InetSocketAddress address : addresses) {
            // toString names every listening host and port.
            assertTrue(server.toString().contains(HostPort.toString(address)), server::toString);
            sockets.add(connect(address));
            assertEquals(SUCCESS, bind(sockets.get(sockets.size() - 1)));
        }
        server.close();
        // Closing the server must end both its listeners and its open sessions.
        await(() -> sockets.stream().noneMatch(LdapClientSocket::isValid));
        // No listener remains, so a new connect fails.
        assertThrows(RuntimeException.class, () -> connect(server.firstSocketAddress()));
    }

    @Test
    void setOptionsLimitsConcurrentRequestsOfNewSessions() throws Exception {
        start(LOCAL);
        // The next assertion shows that changing the options returned by getOptions leaves the
        // server at 64 until setOptions is called.
        final Options options = server.getOptions().set(LdapServer.MAX_CONCURRENT_REQUESTS, 2);
        assertEquals(64, server.getOptions().get(LdapServer.MAX_CONCURRENT_REQUESTS));
        server.setOptions(options);
        // The socket connects after setOptions, so its session uses the limit of 2.
        final LdapClientSocket socket = connect(server.firstSocketAddress());
        for (int i = 0; i < 3; i++) {
            // Three searches are sent, and all of them would be held forever.
            socket.send(newSearchRequest("dc=example", SearchScope.BASE_OBJECT)).subscribe(r -> { }, e -> { });
        }
        await(() -> heldSearches.get() == 2);
        // The 300 ms pause gives a third search time to arrive if the limit were not applied.
        Thread.sleep(300);
        assertEquals(2, heldSearches.get());
    }

    @Test
    void handlerErrorsAnswerTheRequestButAResponseToAnAbandonEndsTheSession() throws Exception {
        start(LOCAL);
        final LdapClientSocket socket = connect(server.firstSocketAddress());
        final LdapException thrown = error(socket, newDeleteRequest("cn=x"));
        // An exception thrown by the handler becomes an OTHER result, with the exception message
        // as the diagnostic message.
        assertEquals(OTHER, thrown.getResultCode());
        assertEquals("handler bug", thrown.getResult().getDiagnosticMessage());
        assertEquals(BUSY, error(socket, newModifyRequest("cn=x")).getResultCode());
        // The session survives the handler errors.
        assertEquals(SUCCESS, bind(socket));

        // The handler answers this abandon with a result, and the session is expected to end
        // because of it.
        socket.send(newAbandonRequest(1)).subscribe(r -> { }, e -> { });
        await(() -> !socket.isValid());
    }

    @Test
    void unknownTransportNameListsTheChoices() {
        final UnknownRxTransportException e = assertThrows(UnknownRxTransportException.class,
                () -> new LdapServer(Set.of(LOCAL), session -> this::handle,
                        Options.defaultOptions().set(LdapClients.TRANSPORT, "Carrier")));
        assertEquals("Carrier", e.getTransportName());
        // The message must list every known transport name.
        for (final String name : List.of("Default", "AsyncRx", "SyncRx", "MemoryRx")) {
            assertTrue(e.getMessage().contains(name), e::getMessage);
        }
    }
}
