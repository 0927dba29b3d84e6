/*
 * Exercises LdapClient and LdapClientSocket behaviour both against a loopback LdapServer and
 * against in-process internal clients, and all of them route requests to the same handle method.
 * The handler records each request in received by message id and picks a canned answer by request
 * type and search base, so tests can poll received to see what reached the server. Sockets opened
 * through connect push their connection events onto the events queue. Everything registered
 * through closing is closed in reverse order after each test, before the server stops. Keep-alive
 * behaviour is driven through the keepAlives counter and the answerKeepAlives flag.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.*;
import static org.braledex.opendj.ldap.LdapClients.*;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.braledex.opendj.ldap.messages.Responses.*;
import static org.braledex.util.time.Duration.duration;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.messages.*;
import org.braledex.util.Options;
import org.junit.jupiter.api.*;

@Timeout(20)
class LdapClientBehaviourTest {
    /**
     * A concurrent map, because the handler writes from server or RxJava threads while the test
     * thread reads.
     */
    private final Map<Integer, Request> received = new ConcurrentHashMap<>();
    /**
     * Server-side sessions, in the order the server created them.
     */
    private final BlockingQueue<LdapSession> sessions = new LinkedBlockingQueue<>();
    /**
     * Holds the string "closed", an LdapException or an ExtendedResult, depending on which
     * listener callback fired.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Used as a stack: push plus pop closes the newest resource first, so a socket closes before
     * the client that made it.
     */
    private final Deque<AutoCloseable> resources = new ArrayDeque<>();
    private final AtomicInteger keepAlives = new AtomicInteger();
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it.
     */
    private volatile boolean answerKeepAlives = true;
    private LdapServer server;

    /** Searches of "cn=N" return N entries, of "cn=never" nothing; the keep-alive search is answered on demand. */
    private Flowable<Response> handle(final Integer id, final Request request) {
        received.put(id, request);
        if (request instanceof AbandonRequest || request instanceof UnbindRequest) {
            return Flowable.empty();
        } else if (request instanceof DeleteRequest) {
            return Flowable.just(newResult(NO_SUCH_OBJECT));
        } else if (request instanceof ModifyRequest) {
            return Flowable.error(LdapException.newLdapException(UNWILLING_TO_PERFORM, "no"));
        } else if (!(request instanceof SearchRequest)) {
            return Flowable.just(newResult(SUCCESS));
        }
        // Only a search with an empty base is counted as a keep-alive probe.
        final String base = dnOfRequest(request).toString();
        if (base.isEmpty()) {
            keepAlives.incrementAndGet();
            return answerKeepAlives ? Flowable.just(newResult(SUCCESS)) : Flowable.never();
        }
        // substring(3) drops the "cn=" prefix, so "cn=2" yields the entries cn=0 and cn=1 followed
        // by a SUCCESS result, three responses in all. Any other non-numeric base would throw
        // NumberFormatException.
        return base.equals("cn=never") ? Flowable.never() : Flowable.range(0, Integer.parseInt(base.substring(3)))
                .<Response>map(i -> newSearchResultEntry("cn=" + i)).concatWith(Flowable.just(newResult(SUCCESS)));
    }

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The session factory records each session and
        // hands back handle for its requests.
        server = new LdapServer(Set.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), s -> {
            sessions.add(s);
            return this::handle;
        }, Options.defaultOptions());
    }

    @AfterEach
    void closeAll() throws Exception {
        while (!resources.isEmpty()) {
            resources.pop().close();
        }
        server.close();
    }

    /**
     * Registers the resource for teardown and returns it unchanged, so it can wrap a construction
     * expression.
     */
    private <T extends AutoCloseable> T closing(final T resource) {
        resources.push(resource);
        return resource;
    }

    private LdapClient client(final Options options) {
        // The server's real port is read back because it was bound to port 0.
        return closing(newLdapClient("127.0.0.1", server.firstSocketAddress().getPort(), options));
    }

    private LdapClientSocket connect(final Options options) {
        final LdapClientSocket socket = closing(client(options).connect().blockingGet());
        socket.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void handleConnectionClosed() {
                events.add("closed");
            }

            @Override
            public void handleConnectionError(final boolean isDisconnectNotification, final LdapException e) {
                events.add(e);
            }

            @Override
            public void handleUnsolicitedNotification(final ExtendedResult notification) {
                events.add(notification);
            }
        });
        return socket;
    }

    private static SearchRequest search(final String base) {
        return newSearchRequest(base, SearchScope.BASE_OBJECT);
    }

    /**
     * assertThrows catches the RuntimeException thrown by blockingGet, and getCause is expected to
     * be the LdapException carried inside it. The 5-second timeout keeps a hung call from blocking
     * the test.
     */
    private static LdapException error(final Single<?> single) {
        return (LdapException) assertThrows(RuntimeException.class, () -> single.timeout(5, SECONDS).blockingGet()).getCause();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, and returns the message id of a matching
     * request. Map iteration is not in id order, so when several requests match, any one of them
     * may be returned.
     */
    private int awaitRequest(final Predicate<Request> predicate) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (final Map.Entry<Integer, Request> e : received.entrySet()) {
                if (predicate.test(e.getValue())) {
                    return e.getKey();
                }
            }
            Thread.sleep(10);
        }
        // fail is generic, so its declared return value satisfies the int return type.
        return fail("The request never came");
    }

    @Test
    void connectTimeoutFailsAConnectionNobodyCompletes() throws Exception {
        // A backlog of 1 on loopback lets very few connections queue before further connects
        // stall.
        final ServerSocket full = closing(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        try { // Fill the backlog: the next connections are never completed.
            while (true) {
                // Each socket goes through closing, so it stays open and keeps the backlog filled
                // until teardown. The loop ends at the first connect that times out after 200 ms.
                closing(new Socket()).connect(full.getLocalSocketAddress(), 200);
            }
        } catch (SocketTimeoutException expected) {
            // The backlog is full.
        }
        final long start = System.nanoTime();
        final LdapClient client = closing(newLdapClient("127.0.0.1", full.getLocalPort(),
                Options.defaultOptions().set(CONNECT_TIMEOUT, duration(300, MILLISECONDS))));
        assertEquals(CLIENT_SIDE_CONNECT_ERROR, error(client.connect()).getResultCode());
        // With a 300 ms connect timeout the failure must arrive well within 3 seconds.
        assertTrue(System.nanoTime() - start < SECONDS.toNanos(3));
    }

    @Test
    void unansweredKeepAliveFailsTheConnection() throws Exception {
        // A probe is sent every 100 ms and must be answered within 200 ms.
        final LdapClientSocket socket = connect(Options.defaultOptions()
                .set(LDAP_CLIENT_KEEP_ALIVE_INTERVAL, duration(100, MILLISECONDS))
                .set(LDAP_CLIENT_KEEP_ALIVE_TIMEOUT, duration(200, MILLISECONDS)));
        final long deadline = System.nanoTime() + SECONDS.toNanos(2);
        // Five probes within 2 seconds show that probes repeat at the interval.
        while (keepAlives.get() < 5) {
            assertTrue(System.nanoTime() < deadline, "Keep-alive searches are not sent at the interval");
            Thread.sleep(10);
        }
        assertTrue(socket.isValid());
        assertNull(events.poll());
        // From now on probes hang, so the 200 ms keep-alive timeout is expected to fail the
        // connection through handleConnectionError.
        answerKeepAlives = false;
        assertEquals(CLIENT_SIDE_SERVER_DOWN, ((LdapException) events.poll(5, SECONDS)).getResultCode());
        assertFalse(socket.isValid());
    }

    @Test
    void disposingAPendingRequestAbandonsIt() throws Exception {
        // "cn=never" is never answered, so the request stays pending until the subscription is
        // cancelled.
        final TestSubscriber<Response> pending = connect(Options.defaultOptions()).send(search("cn=never")).test();
        final int id = awaitRequest(SearchRequest.class::isInstance);
        // Cancelling the subscription must send an AbandonRequest that names the search's message
        // id.
        pending.cancel();
        final int abandon = awaitRequest(AbandonRequest.class::isInstance);
        assertEquals(id, ((AbandonRequest) received.get(abandon)).getRequestId());
    }

    @Test
    void unsolicitedNotificationReachesListenersAndUnbindEndsTheSession() throws Exception {
        final LdapClientSocket socket = connect(Options.defaultOptions());
        // Only one connection exists in this test, so the first queued session belongs to this
        // socket.
        final LdapSession session = sessions.poll(5, SECONDS);
        session.sendUnsolicitedNotification(newGenericExtendedResult(SUCCESS).setOid("1.2.3.9")).blockingAwait(5, SECONDS);
        assertEquals("1.2.3.9", ((ExtendedResult) events.poll(5, SECONDS)).getOid());
        assertTrue(socket.isValid());
        // Closing is expected to notify listeners, end the server session and send an
        // UnbindRequest.
        socket.close();
        assertEquals("closed", events.poll(5, SECONDS));
        assertTrue(session.onClose().blockingAwait(5, SECONDS));
        awaitRequest(UnbindRequest.class::isInstance);
    }

    @Test
    void searchSingleEntryWantsExactlyOneEntry() {
        final LdapClientSocket socket = connect(Options.defaultOptions());
        // "cn=1" yields exactly one entry, named cn=0.
        assertEquals(Dn.valueOf("cn=0"), socket.searchSingleEntry(search("cn=1")).blockingGet().getName());
        // No entries gives EntryNotFoundException with CLIENT_SIDE_NO_RESULTS_RETURNED, while two
        // entries give CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED.
        final LdapException none = error(socket.searchSingleEntry(search("cn=0")));
        assertInstanceOf(EntryNotFoundException.class, none);
        assertEquals(CLIENT_SIDE_NO_RESULTS_RETURNED, none.getResultCode());
        assertEquals(CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED, error(socket.searchSingleEntry(search("cn=2"))).getResultCode());
    }

    @Test
    void preAuthenticationWithABindRequestFactory() {
        // The factory supplies the bind request used for pre-authentication while connect runs.
        connect(Options.defaultOptions().set(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
                .set(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY, () -> newSimpleBindRequest("uid=f", "pw".toCharArray())));
        // Message id 1 is the first request on the connection, which shows the bind ran during
        // connect.
        assertEquals(Dn.valueOf("uid=f"), ((BindRequest) received.get(1)).getName());
    }

    @Test
    void internalClientsHandleRequestsInProcess() {
        // The internal socket passes requests straight to handle without any network.
        final LdapClientSocket socket = newInternalLdapClientSocket(this::handle);
        assertEquals(NO_SUCH_OBJECT, error(socket.send(newDeleteRequest("cn=x")).lastOrError()).getResultCode());
        assertEquals(UNWILLING_TO_PERFORM, error(socket.send(newModifyRequest("cn=x")).lastOrError()).getResultCode());
        // The two requests received message ids 1 and 2 in order.
        assertEquals(Set.of(1, 2), received.keySet());

        final LdapClient client = newInternalLdapClient(this::handle);
        for (int i = 0; i < 2; i++) { // Every connect hands out the same socket, closed after each use.
            // tryWith connects, runs the search and closes the socket afterwards. "cn=2" yields
            // two entries plus a result.
            assertEquals(3, Utils.tryWith(client.connect(), s -> s.send(search("cn=2"))).toList().blockingGet().size());
        }
    }

    @Test
    void requestOnACancelledHandleIsNeitherSentNorHandled() throws Exception {
        // The handle is cancelled before any request uses it.
        final RequestHandle handle = RequestHandle.newRequestHandle();
        handle.cancel();
        final LdapClientSocket socket = connect(Options.defaultOptions());
        for (final LdapClientSocket s : List.of(newInternalLdapClientSocket(this::handle), socket)) {
            // The internal socket and the network socket both fail with
            // CLIENT_SIDE_USER_CANCELLED.
            assertEquals(CLIENT_SIDE_USER_CANCELLED,
                    error(s.send(newDeleteRequest("cn=x"), handle).lastOrError()).getResultCode());
        }
        assertEquals(2, socket.send(search("cn=1")).toList().blockingGet().size());
        // received holds only the later search, which proves that neither delete reached the
        // handler.
        assertEquals(List.of(SearchRequest.class), received.values().stream().map(Object::getClass).toList());
    }

    @Test
    void requestAfterAnInternalSocketClosesFailsTheCallerAlone() {
        final List<Throwable> undeliverable = new CopyOnWriteArrayList<>();
        // RxJava's global handler catches errors that no subscriber can receive. The finally block
        // resets it so other tests get the default behaviour.
        RxJavaPlugins.setErrorHandler(undeliverable::add);
        try {
            final LdapClientSocket socket = newInternalLdapClientSocket(this::handle);
            socket.close();
            assertEquals(CLIENT_SIDE_USER_CANCELLED, error(socket.send(search("cn=1")).lastOrError()).getResultCode());
            // A send on a closed internal socket must fail only its own caller and leave nothing
            // undeliverable.
            assertEquals(List.of(), undeliverable);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    void nullNamedAndUncloseableClients() {
        // A null client never connects.
        assertEquals(CLIENT_SIDE_CONNECT_ERROR, error(newNullLdapClient().connect()).getResultCode());
        final LdapClient none = newNullLdapClient("none", LocalizableMessage.raw("nobody here"));
        assertEquals("none", none.toString());
        assertEquals("nobody here", error(none.connect()).getResult().getDiagnosticMessage());

        final LdapClient inner = client(Options.defaultOptions());
        final LdapClient named = newNamedLdapClient(inner, "primary");
        assertEquals("primary", named.toString());
        final LdapClientSocket socket = closing(named.connect().blockingGet());
        // The uncloseable wrapper ignores close, so the socket underneath keeps working.
        final LdapClientSocket wrapper = uncloseable(socket);
        wrapper.close();
        assertEquals(2, wrapper.send(search("cn=1")).toList().blockingGet().size());
        assertTrue(socket.isValid());
        // Closing the named client also closes the inner one, so any later connect on the inner
        // client fails.
        named.close();
        assertEquals(CLIENT_SIDE_CONNECT_ERROR, error(inner.connect()).getResultCode());
    }
}
