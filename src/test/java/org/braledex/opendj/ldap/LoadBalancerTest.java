/*
 * Tests the failover, least-requests, affinity and fixed-size distribution load balancers from
 * LdapClients against loopback servers of the nested class Srv. start launches servers into the
 * servers list. clients builds one client per server, optionally wrapped in a cached connection
 * pool, and keeps them in lastClients so the listener from options can record events by server
 * index. route clears every server's received list, sends one request through a balancer and,
 * through servedBy, asserts that exactly one server got it and returns that server's index.
 * tearDown closes the tracked balancers newest first, then the servers.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.LdapClients.*;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.braledex.util.time.Duration.duration;
import static org.junit.jupiter.api.Assertions.*;

import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.ldap.controls.AffinityControl;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The load balancers of LdapClients against loopback LdapServers. */
@Timeout(20)
class LoadBalancerTest {
    private static final String BASE = "dc=example,dc=com";
    /** Requests on this DN are never answered. */
    private static final Dn HOLD = Dn.valueOf("cn=hold");
    /** Requests on this DN make a server with {@code drop} set end the session. */
    private static final Dn DROP = Dn.valueOf("cn=drop");

    /**
     * An index in this list is also the index of the matching entry in lastClients, since clients
     * walks servers in order.
     */
    private final List<Srv> servers = new ArrayList<>();
    private final List<Closeable> toClose = new ArrayList<>();
    /**
     * The listener appends while the test thread reads and clears, hence a CopyOnWriteArrayList.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<LdapClient> lastClients = new CopyOnWriteArrayList<>();

    /** A loopback server which records the requests it gets (availability checks aside) and keeps added DNs. */
    private static final class Srv {
        final List<Request> received = new CopyOnWriteArrayList<>();
        final Set<Dn> entries = ConcurrentHashMap.newKeySet();
        volatile boolean drop;
        LdapServer server;
        int port;

        Srv start() throws IOException {
            // port is 0 on the first start, so the system picks one. The chosen port is kept, so
            // restarting the same Srv listens on the same port and clients built earlier reach it
            // again.
            server = new LdapServer("127.0.0.1", port, session -> (id, request) -> {
                final Dn dn = dnOfRequest(request);
                // Abandons, unbinds, binds and searches with an empty base DN are answered before
                // received.add. So received holds only the test's own requests, not the balancer's
                // connection handling or availability checks.
                if (request instanceof AbandonRequest || request instanceof UnbindRequest) {
                    return Flowable.empty();
                } else if (request.getType() == Request.RequestType.BIND) {
                    return Flowable.just(Responses.newBindResult(SUCCESS));
                } else if (request instanceof SearchRequest && dn.isEmpty()) {
                    return Flowable.just(Responses.newSearchResultEntry(""), Responses.newResult(SUCCESS));
                }
                received.add(request);
                // A HOLD request is recorded but never answered, so it stays outstanding on that
                // server.
                if (HOLD.equals(dn)) {
                    return Flowable.never();
                } else if (DROP.equals(dn) && drop) {
                    // With drop set, a DROP request ends the session after being recorded, so the
                    // client loses its server in the middle of the request.
                    session.disconnect();
                    return Flowable.never();
                } else if (request instanceof AddRequest) {
                    entries.add(dn);
                } else if (request instanceof SearchRequest) {
                    // A search returns the BASE entry first, then each added DN at or below the
                    // request's base, then success. BASE is sent for every search, whatever the
                    // search's base.
                    return Flowable.concat(Flowable.just(Dn.valueOf(BASE)),
                                    Flowable.fromIterable(entries).filter(e -> e.isSubordinateOrEqualTo(dn)))
                            .<Response>map(Responses::newSearchResultEntry)
                            .concatWith(Flowable.just(Responses.newResult(SUCCESS)));
                }
                // Compares, modifies, adds and any other recorded requests end here with success;
                // an add has already stored its DN above.
                return Flowable.just(Responses.newResult(SUCCESS));
            });
            port = server.firstSocketAddress().getPort();
            return this;
        }
    }

    @AfterEach
    void tearDown() {
        // Closes the tracked balancers newest first. An IOException stops the teardown with an
        // IllegalStateException, leaving the servers open.
        Collections.reverse(toClose);
        toClose.forEach(c -> {
            try {
                c.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        servers.forEach(s -> s.server.close());
    }

    private void start(final int count) throws IOException {
        for (int i = 0; i < count; i++) {
            servers.add(new Srv().start());
        }
    }

    private LdapClient track(final LdapClient client) {
        toClose.add(client);
        return client;
    }

    /** New clients of the servers, as plain clients or over connection pools. */
    private List<LdapClient> clients(final boolean pooled) {
        lastClients.clear();
        for (final Srv s : servers) {
            final LdapClient client = newLdapClient("127.0.0.1", s.port);
            // In pooled mode the list holds the pool rather than the plain client, so listener
            // indexes refer to the pools.
            lastClients.add(pooled ? newCachedConnectionPool(client) : client);
        }
        return new ArrayList<>(lastClients);
    }

    /** Short availability checks; online and offline events are recorded as "online 0", "offline 1"... */
    private Options options() {
        return Options.defaultOptions()
                .set(LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL, duration(100, MILLISECONDS))
                .set(LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT, duration(2, SECONDS))
                .set(LOAD_BALANCER_EVENT_LISTENER, new LoadBalancerEventListener() {
                    @Override
                    public void handleLdapClientOnline(final LdapClient client) {
                        // indexOf looks the client up in the latest lastClients, so "online 0" is
                        // the first server; a client missing from the list would record -1.
                        events.add("online " + lastClients.indexOf(client));
                    }

                    @Override
                    public void handleLdapClientOffline(final LdapClient client, final LdapException error) {
                        events.add("offline " + lastClients.indexOf(client));
                    }
                });
    }

    private static Flowable<Response> send(final LdapClient client, final Request request) {
        // Each send opens a new connection through the client; the five-second timeout stops a
        // request that is never answered, such as a HOLD request, from hanging the test.
        return client.connect().flatMapPublisher(socket -> socket.send(request)).timeout(5, SECONDS);
    }

    private static LdapException failure(final Flowable<?> responses) {
        // The failure arrives as the cause of the RuntimeException thrown by blockingLast.
        return (LdapException) assertThrows(RuntimeException.class, responses::blockingLast).getCause();
    }

    /** Sends the request and returns the index of the only server which received it. */
    private int route(final LdapClient client, final Request request) {
        servers.forEach(s -> s.received.clear());
        send(client, request).blockingSubscribe();
        return servedBy();
    }

    private int servedBy() {
        // Fails unless exactly one server has recorded something since the last clear, so a
        // request sent to two servers, or to none, fails here.
        final List<Integer> served = IntStream.range(0, servers.size())
                .filter(i -> !servers.get(i).received.isEmpty()).boxed().collect(Collectors.toList());
        assertEquals(1, served.size(), "servers which received the request: " + served);
        return served.get(0);
    }

    private static Request compare(final String dn) {
        return newCompareRequest(dn, "cn", "x");
    }

    private static void eventually(final BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, then checks once more, so a
        // condition that never holds fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void failoverMovesToTheNextServerAndBackAndFailsWhenAllAreDown() throws Exception {
        start(2);
        final LdapClient lb = track(newFailoverLoadBalancer(clients(false), options()));
        assertEquals(0, route(lb, compare(BASE)));

        // With server 0 closed, the next request goes to server 1 at once, before the listener has
        // reported server 0 offline; requests stay on 1 after that event.
        servers.get(0).server.close();
        assertEquals(1, route(lb, compare(BASE)));
        eventually(() -> events.contains("offline 0"));
        assertEquals(1, route(lb, compare(BASE)));

        // The availability check brings the restarted server back, and requests return to it.
        events.clear();
        // Restarting on the saved port lets the same client reach the server again.
        servers.get(0).start();
        eventually(() -> events.contains("online 0"));
        assertEquals(0, route(lb, compare(BASE)));

        servers.forEach(s -> s.server.close());
        // With both servers down, the error message gives the number of servers, 2 here.
        final LdapException down = failure(send(lb, compare(BASE)));
        assertEquals(CLIENT_SIDE_CONNECT_ERROR, down.getResultCode());
        assertTrue(down.getMessage().contains("None of the 2 servers is available"), down.getMessage());
        // An availability check begun before the servers stopped may bring one online for a moment.
        eventually(() -> lb.connect().map(s -> false).onErrorReturnItem(true).blockingGet());
        final LdapException connect = failure(lb.connect().toFlowable());
        assertEquals(CLIENT_SIDE_CONNECT_ERROR, connect.getResultCode());
        assertTrue(connect.getMessage().contains("None of the 2 servers is available"), connect.getMessage());

        // A balancer over an empty list is built without error and fails only on connect, with its
        // own diagnostic message.
        final LdapException none = failure(newFailoverLoadBalancer(List.of(), options()).connect().toFlowable());
        assertEquals(CLIENT_SIDE_CONNECT_ERROR, none.getResultCode());
        assertEquals(CoreMessages.ERR_NO_DEFINED_CONNECTION_FACTORIES.get().toString(),
                none.getResult().getDiagnosticMessage());
    }

    @Test
    void leastRequestsAvoidsTheBusyServerAndAffinityPinsOneServerWithoutForwardingTheControl() throws Exception {
        start(3);
        final LdapClient lb = track(newLeastRequestsLoadBalancer(clients(false), options()));
        // The HOLD search stays outstanding on one server, which remains the busy one until the
        // subscription is disposed.
        final Disposable held = send(lb, newSearchRequest(HOLD, SearchScope.BASE_OBJECT))
                .subscribe(r -> { }, e -> { });
        eventually(() -> servers.stream().anyMatch(s -> !s.received.isEmpty()));
        final int busy = servedBy();
        // With one request still open on busy and none on the others, each of the six compares
        // must go to another server.
        for (int i = 0; i < 6; i++) {
            assertNotEquals(busy, route(lb, compare("cn=" + i)));
        }
        held.dispose();

        final Set<Integer> pinned = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            // The same affinity value sends all six requests to one server. The control is
            // stripped before forwarding: the request the server received has no controls.
            pinned.add(route(lb, compare("cn=" + i)
                    .addControl(AffinityControl.newControl(ByteString.valueOfUtf8("v"), false))));
            assertTrue(servers.get(servedBy()).received.get(0).getControls().isEmpty());
        }
        assertEquals(1, pinned.size());
    }

    @Test
    void affinityKeepsAnEntryOnOneServerAndWithPartitionBaseDnsAWholeChildSubtree() throws Exception {
        start(3);
        // Six DNs under ou=p, including ou=p itself and one entry two levels below it.
        final List<String> below = List.of("ou=p," + BASE, "uid=a,ou=p," + BASE, "uid=b,ou=p," + BASE,
                "cn=x,uid=c,ou=p," + BASE, "uid=d,ou=p," + BASE, "uid=e,ou=p," + BASE);
        // Without partition base DNs, affinity follows each request's own DN: a compare and a
        // modify on the same DN reach the same server, while the six DNs spread over more than
        // one.
        final LdapClient byEntry = track(newAffinityRequestLoadBalancer(clients(false), options()));
        final Set<Integer> entryServers = new HashSet<>();
        for (final String dn : below) {
            final int server = route(byEntry, compare(dn));
            assertEquals(server, route(byEntry, newModifyRequest(dn)));
            entryServers.add(server);
        }
        assertTrue(entryServers.size() > 1);
        final Set<Integer> searchServers = new HashSet<>();
        // Twelve subtree searches on the same base reach more than one server, so a search is not
        // pinned by its base DN.
        for (int i = 0; i < 12; i++) {
            searchServers.add(route(byEntry, newSearchRequest(BASE, SearchScope.WHOLE_SUBTREE)));
        }
        assertTrue(searchServers.size() > 1);

        // With BASE as a partition base DN, all six DNs under its child ou=p, ou=p included, go to
        // one server.
        final LdapClient byChild = track(newAffinityRequestLoadBalancer(clients(false),
                options().set(LOAD_BALANCER_PARTITION_BASE_DNS, Set.of(Dn.valueOf(BASE)))));
        assertEquals(1, below.stream().map(dn -> route(byChild, compare(dn))).distinct().count());
    }

    @Test
    void safeRequestsAreRetriedElsewhereWritesAndCancelAreNotAndRequestsTimeOut() throws Exception {
        start(2);
        servers.get(0).drop = true;
        // Over pools, as LdapService builds them: a failed pooled connection is closed by its pool.
        final LdapClient lb = track(newFailoverLoadBalancer(clients(true), options()));

        // A write whose server went away may have been done: it is not sent again.
        assertEquals(CLIENT_SIDE_SERVER_DOWN, failure(send(lb, newModifyRequest(DROP))).getResultCode());
        assertEquals(0, servedBy());
        // It was taken offline; the availability check brings it back (the first online is the initial one).
        eventually(() -> Collections.frequency(events, "online 0") == 2);
        // Compares the first offline event with the last online one, so the server went offline
        // before it came back.
        assertTrue(events.indexOf("offline 0") < events.lastIndexOf("online 0"));

        // A search is sent again, to the other server.
        servers.forEach(s -> s.received.clear());
        // Server 0 drops the search too; the balancer sends it again to server 1, whose answer
        // ends with SUCCESS, and each server recorded one copy.
        final List<Response> found = send(lb, newSearchRequest(DROP, SearchScope.BASE_OBJECT)).toList().blockingGet();
        assertEquals(SUCCESS, ((Result) found.get(found.size() - 1)).getResultCode());
        assertEquals(1, servers.get(0).received.size());
        assertEquals(1, servers.get(1).received.size());

        // A cancel extended request fails with UNWILLING_TO_PERFORM.
        assertEquals(UNWILLING_TO_PERFORM, failure(send(lb, newExtendedRequest(CANCEL_OID,
                ByteString.valueOfUtf8("x")))).getResultCode());

        // Over plain clients the request's connection is closed when the request times out.
        final LdapClient timed = track(newFailoverLoadBalancer(clients(false),
                options().set(LDAP_CLIENT_REQUEST_TIMEOUT, duration(1, SECONDS))));
        // The one-second request timeout must end the HOLD search with CLIENT_SIDE_TIMEOUT. The
        // three-second bound shows that the request timeout acted, not the five-second timeout in
        // send.
        final long start = System.nanoTime();
        assertEquals(CLIENT_SIDE_TIMEOUT, failure(send(timed, newSearchRequest(HOLD, SearchScope.BASE_OBJECT)))
                .getResultCode());
        assertTrue(System.nanoTime() - start < SECONDS.toNanos(3));
    }

    @Test
    void fixedSizeDistributionKeepsEachChildInOnePartitionAndSearchesEveryPartition() throws Exception {
        start(3);
        // Partitions partition0 to partition2 map to the clients in server order, so a partition's
        // index is also its server's index.
        final ConsistentHashMap<LdapClient> partitions = new ConsistentHashMap<>();
        final List<LdapClient> clients = clients(false);
        for (int i = 0; i < clients.size(); i++) {
            partitions.put("partition" + i, clients.get(i));
        }
        final LdapClient lb = track(newFixedSizeDistributionLoadBalancer(Set.of(Dn.valueOf(BASE)), partitions,
                options()));
        final Set<Integer> used = new HashSet<>();
        final List<String> children = List.of("ou=a", "ou=b", "ou=c", "ou=d", "ou=e", "ou=f");
        for (final String child : children) {
            // An entry directly under BASE and an entry one level below it reach the same server,
            // so each child keeps its subtree in one partition.
            final int partition = route(lb, newAddRequest(new Entry(child + "," + BASE)));
            assertEquals(partition, route(lb, newAddRequest(new Entry("uid=u," + child + "," + BASE))));
            used.add(partition);
        }
        for (final String child : children) {
            // The modify of each grandchild reaches the server whose entries hold the grandchild's
            // parent.
            assertTrue(servers.get(route(lb, newModifyRequest("uid=u," + child + "," + BASE))).entries
                    .contains(Dn.valueOf(child + "," + BASE)));
        }
        assertTrue(used.size() > 1);

        // The subtree search reaches every partition. With six children and six grandchildren, 1 +
        // 2 × 6 = 13 distinct names are expected, BASE only once even though each server returns
        // it.
        final List<Dn> names = send(lb, newSearchRequest(BASE, SearchScope.WHOLE_SUBTREE))
                .ofType(SearchResultEntry.class).map(SearchResultEntry::getName).toList().blockingGet();
        assertEquals(1 + 2 * children.size(), names.size());
        assertEquals(names.size(), new HashSet<>(names).size());
        assertTrue(names.contains(Dn.valueOf(BASE)));
    }
}
