package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.braledex.opendj.ldap.messages.*;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Timeout(20)
class LdapClientServerTest {
    private static final String USER = "uid=user,dc=example,dc=com";
    private static final String NEVER = "cn=never answered";
    private final Map<Integer, Request> received = new ConcurrentHashMap<>();
    /**
     * Holds the most recent server session, which the extended-request branch uses to disconnect
     * it. The factory sets it before that session's handler can run.
     */
    private final AtomicReference<LdapSession> session = new AtomicReference<>();
    private LdapServer server;
    private LdapClient client;
    private LdapClientSocket socket;

    /** The server's handler: records each request by message id and answers it. */
    private Flowable<Response> handle(final Integer id, final Request request) {
        received.put(id, request);
        switch (request.getType()) {
        case BIND:
            // Compares the raw authentication bytes with the bytes of "pw".
            final boolean ok = Arrays.equals(((BindRequest) request).getAuthenticationValue(), "pw".getBytes());
            return Flowable.just(Responses.newBindResult(ok ? SUCCESS : INVALID_CREDENTIALS)
                                          .setDiagnosticMessage(ok ? "" : "bad password"));
        case SEARCH:
            // Answers with two entries, the first carrying cn=a, and then a SUCCESS result.
            return dnOfRequest(request).equals(Dn.valueOf(NEVER)) ? Flowable.never() : Flowable.just(
                    Responses.newSearchResultEntry("cn=a,dc=example,dc=com").addAttribute("cn", "a"),
                    Responses.newSearchResultEntry("cn=b,dc=example,dc=com"),
                    Responses.newResult(SUCCESS));
        case COMPARE:
            return Flowable.just(Responses.newCompareResult(COMPARE_TRUE));
        case EXTENDED:
            if ("1.2.3.4".equals(((ExtendedRequest) request).getOid())) {
                // Sends a notice of disconnection with UNAVAILABLE. The request itself gets no
                // answer because the session is going away.
                session.get().disconnect(UNAVAILABLE, "going down");
                return Flowable.never();
            }
            // Echoes the request value back under OID 1.2.3.
            return Flowable.just(Responses.newGenericExtendedResult(SUCCESS).setOid("1.2.3")
                    .setValue(((ExtendedRequest) request).getValue()));
        case DELETE:
            return Flowable.just(Responses.newResult(dnOfRequest(request).equals(Dn.valueOf("cn=gone"))
                    ? NO_SUCH_OBJECT : SUCCESS));
        case ABANDON:
        case UNBIND:
            return Flowable.empty();
        default:
            return Flowable.just(Responses.newResult(SUCCESS));
        }
    }

    private void start(final String transport, final Options options) throws Exception {
        // The transport is written into the caller's Options object, which both the server and the
        // client then read.
        options.set(LdapClients.TRANSPORT, transport);
        server = new LdapServer(Set.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), s -> {
            session.set(s);
            return this::handle;
        }, options);
        final InetSocketAddress address = server.firstSocketAddress();
        client = LdapClients.newLdapClient(address.getHostString(), address.getPort(), options);
        // Blocks until the socket is connected, including any pre-authentication bind.
        socket = client.connect().blockingGet();
    }

    @AfterEach
    void tearDown() {
        if (socket != null) {
            socket.close();
        }
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private List<Response> call(final Request request) {
        return socket.send(request).toList().blockingGet();
    }

    private Result result(final Request request) {
        final List<Response> responses = call(request);
        // A non-search operation must produce exactly one response.
        assertEquals(1, responses.size());
        return (Result) responses.get(0);
    }

    private static LdapException error(final Flowable<Response> responses) {
        // blockingLast rethrows a failure wrapped in a RuntimeException, and getCause is expected
        // to be the LdapException inside it.
        return (LdapException) assertThrows(RuntimeException.class, responses::blockingLast).getCause();
    }

    private <T extends Request> T receivedOf(final Class<T> type) throws InterruptedException {
        return type.cast(await(r -> type.isInstance(r)));
    }

    private Request await(final Predicate<Request> predicate) throws InterruptedException {
        // Waits until a match exists, then returns the first match the stream yields. Map order is
        // not message-id order.
        eventually(() -> received.values().stream().anyMatch(predicate));
        return received.values().stream().filter(predicate).findFirst().get();
    }

    private static void eventually(final BooleanSupplier condition) throws InterruptedException {
        // The condition gets about 5 seconds, checked every 10 ms.
        final long deadline = System.nanoTime() + SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "The condition was never met");
            Thread.sleep(10);
        }
    }

    private void assertBindAndSearch() {
        assertEquals(SUCCESS, result(newSimpleBindRequest(USER, "pw".toCharArray())).getResultCode());
        final List<Response> responses = call(newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE));
        // Two entries plus the final result.
        assertEquals(3, responses.size());
        assertEquals(Dn.valueOf("cn=a,dc=example,dc=com"), ((SearchResultEntry) responses.get(0)).getName());
        assertEquals("a", ((SearchResultEntry) responses.get(0)).getAttribute("cn").getValues().get(0).toString());
        assertEquals(Dn.valueOf("cn=b,dc=example,dc=com"), ((SearchResultEntry) responses.get(1)).getName());
        assertEquals(SUCCESS, ((Result) responses.get(2)).getResultCode());
    }

    @Test
    void everyOperationOverTheDefaultTransport() throws Exception {
        start("Default", Options.defaultOptions());
        assertBindAndSearch();
        assertEquals(Dn.valueOf(USER), receivedOf(BindRequest.class).getName());

        // A failed bind comes back as an error from send, not as a Result.
        final LdapException badBind = error(socket.send(newSimpleBindRequest(USER, "nope".toCharArray())));
        assertEquals(INVALID_CREDENTIALS, badBind.getResultCode());
        assertEquals("bad password", badBind.getResult().getDiagnosticMessage());

        assertEquals(COMPARE_TRUE, result(newCompareRequest(USER, "cn", "x")).getResultCode());
        assertEquals("x", receivedOf(CompareRequest.class).getAssertionValue().toString());
        result(newAddRequest(new Entry("cn=new,dc=example,dc=com").addAttribute("cn", "new")));
        assertEquals("new", receivedOf(AddRequest.class).getEntry().getAttribute("cn").getValues().get(0).toString());
        result(newModifyRequest(USER).addModification(ModificationType.REPLACE, "sn", "s"));
        assertEquals("sn", receivedOf(ModifyRequest.class).getModifications().get(0).getAttribute().getName());
        result(newModifyDnRequest(USER, "uid=other"));
        assertEquals("uid=other", receivedOf(ModifyDnRequest.class).getNewRdn());
        result(newDeleteRequest(USER));
        assertEquals(Dn.valueOf(USER), receivedOf(DeleteRequest.class).getName());
        // A non-success delete result is likewise raised as an error.
        assertEquals(NO_SUCH_OBJECT, error(socket.send(newDeleteRequest("cn=gone"))).getResultCode());
        final ExtendedResult extended = (ExtendedResult) result(newExtendedRequest("1.2.3", ByteString.valueOfUtf8("v")));
        assertEquals("1.2.3", extended.getOid());
        assertEquals("v", extended.getValue().toString());

        // Cancelling a pending request fails it locally and abandons it on the server.
        final RequestHandle handle = RequestHandle.newRequestHandle();
        // Passing a RequestHandle lets the handle, rather than the subscription, trigger
        // cancellation.
        final TestSubscriber<Response> pending = socket.send(newSearchRequest(NEVER, SearchScope.BASE_OBJECT), handle).test();
        // Waits until the server holds the search, so the abandon has a request to target.
        final Request search = await(r -> Dn.valueOf(NEVER).equals(dnOfRequest(r)));
        handle.cancel();
        pending.awaitDone(5, SECONDS).assertError(e -> ((LdapException) e).getResultCode() == CLIENT_SIDE_USER_CANCELLED);
        // Finds the search's message id by object identity with the request the server recorded.
        final int searchId = received.entrySet().stream().filter(e -> e.getValue() == search).findFirst().get().getKey();
        assertEquals(searchId, receivedOf(AbandonRequest.class).getRequestId());
        // Cancelling one request leaves the connection usable.
        assertTrue(socket.isValid());
    }

    @ParameterizedTest
    @ValueSource(strings = { "AsyncRx", "SyncRx", "MemoryRx" })
    void bindAndSearchOverOtherTransports(final String transport) throws Exception {
        start(transport, Options.defaultOptions());
        assertBindAndSearch();
    }

    @Test
    void requestTimeoutFailsTheRequestAndAbandonsIt() throws Exception {
        // Requests that are unanswered for 200 ms fail.
        start("Default", Options.defaultOptions()
                .set(LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT, Duration.duration(200, TimeUnit.MILLISECONDS)));
        assertEquals(CLIENT_SIDE_TIMEOUT,
                error(socket.send(newSearchRequest(NEVER, SearchScope.BASE_OBJECT))).getResultCode());
        // A timeout must also abandon the request on the server. The bind that follows shows the
        // connection is still usable.
        receivedOf(AbandonRequest.class);
        assertEquals(SUCCESS, result(newSimpleBindRequest(USER, "pw".toCharArray())).getResultCode());
    }

    @Test
    void closeFailsPendingAndLaterRequests() throws Exception {
        start("Default", Options.defaultOptions());
        final TestSubscriber<Response> pending = socket.send(newSearchRequest(NEVER, SearchScope.BASE_OBJECT)).test();
        await(r -> r instanceof SearchRequest);
        socket.close();
        // Closing fails the pending search locally with CLIENT_SIDE_USER_CANCELLED.
        pending.awaitDone(5, SECONDS).assertError(e -> ((LdapException) e).getResultCode() == CLIENT_SIDE_USER_CANCELLED);
        // Later sends fail the same way, and the server is expected to receive an UnbindRequest.
        assertEquals(CLIENT_SIDE_USER_CANCELLED, error(socket.send(newDeleteRequest(USER))).getResultCode());
        receivedOf(UnbindRequest.class);
        assertTrue(socket.isClosed());
    }

    @Test
    void noticeOfDisconnectionFailsTheConnection() throws Exception {
        start("Default", Options.defaultOptions());
        final AtomicReference<LdapException> notified = new AtomicReference<>();
        socket.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void handleConnectionClosed() {
            }

            @Override
            public void handleConnectionError(final boolean isDisconnectNotification, final LdapException e) {
                // Stores the exception only for a notice of disconnection and null otherwise.
                notified.set(isDisconnectNotification ? e : null);
            }

            @Override
            public void handleUnsolicitedNotification(final ExtendedResult notification) {
            }
        });
        // The request that triggered the disconnect fails with the notice's UNAVAILABLE code.
        assertEquals(UNAVAILABLE, error(socket.send(newExtendedRequest("1.2.3.4", null))).getResultCode());
        eventually(() -> notified.get() != null);
        assertEquals("going down", notified.get().getResult().getDiagnosticMessage());
        assertFalse(socket.isValid());
        // Once the connection has failed, later requests fail with that same code.
        assertEquals(UNAVAILABLE, error(socket.send(newDeleteRequest(USER))).getResultCode());
    }

    @Test
    void preAuthenticationBindsBeforeTheSocketIsEmitted() throws Exception {
        // A fixed bind request is used here, where LdapClientBehaviourTest uses a factory.
        final Options options = Options.defaultOptions().set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
                .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST, newSimpleBindRequest(USER, "pw".toCharArray()));
        start("Default", options);
        // Message id 1 is the bind sent during connect, before any test request.
        assertEquals(Dn.valueOf(USER), ((BindRequest) received.get(1)).getName());
        // The bind inside assertBindAndSearch is a second bind on the same socket.
        assertBindAndSearch();

        // A new client built from the changed options must fail to connect, because its
        // pre-authentication bind is rejected with INVALID_CREDENTIALS.
        options.set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST, newSimpleBindRequest(USER, "nope".toCharArray()));
        try (LdapClient other = LdapClients.newLdapClient("127.0.0.1", server.firstSocketAddress().getPort(), options)) {
            final Throwable e = assertThrows(RuntimeException.class, () -> other.connect().blockingGet()).getCause();
            assertEquals(INVALID_CREDENTIALS, ((LdapException) e).getResultCode());
        }
    }
}
