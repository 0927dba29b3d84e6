/*
 * Tests the LDAP connection pools against a loopback LdapServer. Its handler records each session
 * and answers every request except unbind with one SUCCESS result. Counters track sessions opened
 * and closed on the server. They also track connections the pool reports as created and closed,
 * and closings of the wrapped client. These counters are shared by the server handler, the pool's
 * event listener and the client wrapper. The tests cover reuse of released connections and the
 * fixed pool's size limit and waiting. They also cover discarding unbound or failed connections,
 * the idle timeout above the minimum, and what closing the pool does.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.LdapClients.newCachedConnectionPool;
import static org.braledex.util.time.Duration.duration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.TestObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The connection pool against a loopback LdapServer. */
@Timeout(20)
class ConnectionPoolTest {
    /**
     * Filled on server threads and read on the test thread, hence a copy-on-write list; its size
     * is the number of sessions the server has opened.
     */
    private final List<LdapSession> sessions = new CopyOnWriteArrayList<>();
    /**
     * Counts server sessions that ended; onClose completion and onClose error each count once.
     */
    private final AtomicInteger serverClosed = new AtomicInteger();
    /**
     * created and closed are fed by the pool's event listener, clientClosed by the wrapped
     * client's close.
     */
    private final AtomicInteger created = new AtomicInteger();
    private final AtomicInteger closed = new AtomicInteger();
    private final AtomicInteger clientClosed = new AtomicInteger();
    private LdapServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 takes a free port, read back through firstSocketAddress.
        server = new LdapServer("127.0.0.1", 0, session -> {
            sessions.add(session);
            session.onClose().subscribe(serverClosed::incrementAndGet, e -> serverClosed.incrementAndGet());
            // An unbind gets no response; any other request gets a single SUCCESS result, which is
            // what search below waits for.
            return (id, request) -> request instanceof UnbindRequest
                    ? Flowable.empty() : Flowable.just(Responses.newResult(ResultCode.SUCCESS));
        });
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /** A client of the server which counts its closings. */
    private LdapClient newClient() {
        final LdapClient client = LdapClients.newLdapClient("127.0.0.1", server.firstSocketAddress().getPort());
        // Forwards connect unchanged and counts close, so tests can see whether closing the pool
        // closes its client.
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return client.connect();
            }

            @Override
            public void close() {
                clientClosed.incrementAndGet();
                client.close();
            }
        };
    }

    /**
     * A cached pool over a fresh counting client, with the listener that feeds created and closed.
     */
    private ConnectionPool pool(final int min, final int max, final long idleTimeoutMs) {
        return newCachedConnectionPool(newClient(), Options.defaultOptions()
                .set(LdapClients.CONNECTION_POOL_MIN_SIZE, min)
                .set(LdapClients.CONNECTION_POOL_MAX_SIZE, max)
                .set(LdapClients.CONNECTION_POOL_IDLE_TIMEOUT, duration(idleTimeoutMs, MILLISECONDS))
                .set(LdapClients.CONNECTION_POOL_EVENT_LISTENER, new ConnectionPoolEventListener() {
                    @Override
                    public void handleConnectionCreated(final LdapClientSocket socket) {
                        created.incrementAndGet();
                    }

                    @Override
                    public void handleConnectionClosed(final LdapClientSocket socket) {
                        closed.incrementAndGet();
                    }
                }));
    }

    private static LdapClientSocket search(final LdapClientSocket socket) {
        // Waits for the whole response, so the connection has been used end to end before it is
        // returned.
        socket.send(Requests.newSearchRequest("", SearchScope.BASE_OBJECT)).ignoreElements().blockingAwait();
        return socket;
    }

    private static void eventually(final BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, then asserts once more so a
        // condition that never holds fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void releasedConnectionIsReused() throws Exception {
        final ConnectionPool pool = pool(0, 10, 0);
        for (int i = 0; i < 3; i++) {
            // Each connection is closed, returning it to the pool, before the next connect, so one
            // session serves all three.
            search(pool.connect().blockingGet()).close();
        }
        assertEquals(1, sessions.size());
        assertEquals(1, created.get());
        pool.close();
    }

    @Test
    void fixedPoolHandsOutDistinctConnectionsThenWaitsAndKeepsItsSize() throws Exception {
        final ConnectionPool pool = LdapClients.newFixedConnectionPool(newClient(), 2);
        final LdapClientSocket first = search(pool.connect().blockingGet());
        final LdapClientSocket second = search(pool.connect().blockingGet());
        assertNotSame(first, second);
        // The server records sessions on its own threads, so the count is polled.
        eventually(() -> sessions.size() == 2);
        // Both connections are in use, so a third connect must wait: after 200 ms it has neither
        // completed nor failed.
        final TestObserver<LdapClientSocket> third = pool.connect().test();
        Thread.sleep(200);
        third.assertNotComplete().assertNoErrors();
        // Releasing first lets the waiting connect complete with it.
        first.close();
        search(third.awaitCount(1).values().get(0)).close();
        second.close();
        Thread.sleep(200);
        // Two connects after both were released reuse them: still two sessions and none closed by
        // the server.
        search(pool.connect().blockingGet());
        search(pool.connect().blockingGet());
        assertEquals(2, sessions.size());
        assertEquals(0, serverClosed.get());
        pool.close();
    }

    @Test
    void unboundOrFailedConnectionIsNotHandedOutAgain() throws Exception {
        final ConnectionPool pool = pool(0, 1, 0);
        final LdapClientSocket unbound = search(pool.connect().blockingGet());
        // After an unbind the connection is not reused, so the next connect opens a second
        // session.
        unbound.send(Requests.newUnbindRequest()).ignoreElements().blockingAwait();
        unbound.close();
        search(pool.connect().blockingGet()).close();
        assertEquals(2, sessions.size());
        // The idle connection fails when the server ends its session.
        sessions.get(1).disconnect();
        // Index 1 is the second, now idle, connection; closed reaches 2 once the pool has dropped
        // both the unbound and the failed one, and the next connect opens a third session.
        eventually(() -> closed.get() == 2);
        search(pool.connect().blockingGet()).close();
        assertEquals(3, sessions.size());
        pool.close();
    }

    @Test
    void idleConnectionsAboveTheMinimumAreClosed() throws Exception {
        // Minimum 1, maximum 3, idle timeout 100 ms: all three connections are held at once, so
        // three are created, then all are released.
        final ConnectionPool pool = pool(1, 3, 100);
        final List<LdapClientSocket> sockets = List.of(pool.connect().blockingGet(), pool.connect().blockingGet(),
                pool.connect().blockingGet());
        sockets.forEach(socket -> search(socket).close());
        // The two above the minimum close after the timeout.
        eventually(() -> serverClosed.get() == 2);
        // Three more timeouts pass with no further closing, so the last idle connection is kept at
        // the minimum.
        Thread.sleep(300);
        assertEquals(2, serverClosed.get());
        assertEquals(3, created.get());
        assertEquals(2, closed.get());
        // The next connect reuses the kept connection, so sessions stays at 3.
        search(pool.connect().blockingGet()).close();
        assertEquals(3, sessions.size());
        pool.close();
    }

    @Test
    void closeClosesIdleConnectionsAndTheClientAndFailsWaiters() throws Exception {
        final ConnectionPool pool = pool(0, 2, 0);
        final LdapClientSocket inUse = search(pool.connect().blockingGet());
        search(pool.connect().blockingGet()).close();
        pool.close();
        // The idle connection is closed by the pool, the one in use by the client's closing.
        eventually(() -> closed.get() == 2 && serverClosed.get() == 2);
        // Closing the pool closes its client once.
        assertEquals(1, clientClosed.get());
        inUse.close();
        // Closing the in-use connection after the pool has closed does not count again.
        assertEquals(2, closed.get());
        // A closed pool fails new connects with LdapException.
        pool.connect().test().awaitDone(5, SECONDS).assertError(LdapException.class);

        final ConnectionPool full = pool(0, 1, 0);
        full.connect().blockingGet();
        // With maximum 1 and the only connection held, this connect waits until closing the pool
        // fails it.
        final TestObserver<LdapClientSocket> waiter = full.connect().test();
        full.close();
        waiter.awaitDone(5, SECONDS).assertError(LdapException.class);
    }
}
