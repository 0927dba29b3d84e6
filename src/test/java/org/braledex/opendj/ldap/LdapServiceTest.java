/*
 * Tests the LDAP services built by LdapClients against a fresh topology, made for each test, of
 * one replication server and two replica directories. Each test calls connect, which gives the
 * replication server's host and port as the only bootstrap address and builds either a proxy
 * service or one whose connections bind as APP. It then opens a single socket on that service.
 * stop closes the socket, the service and then the topology. Assertions read what each replica
 * recorded, through lastSearch and poolConnectionUnbound, to tell which replica served a request
 * and under which bound DN.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.security.sasl.Sasl;

import org.braledex.opendj.discovery.ReplicationServiceDiscoveryMechanism;
import org.braledex.opendj.discovery.StandInTopology;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.stubs.InMemoryDirectory;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The LDAP services of LdapClients over a replication server stand-in and two replica stand-ins. */
@Timeout(30)
public class LdapServiceTest {
    private static final Dn ALICE = Dn.valueOf("uid=alice,dc=example,dc=com");
    private static final Dn APP = Dn.valueOf("uid=app,dc=example,dc=com");
    private StandInTopology topology;
    private LdapClient service;
    private LdapClientSocket socket;

    @BeforeEach
    public void start() throws Exception {
        topology = new StandInTopology();
    }

    @AfterEach
    public void stop() {
        // Only tests that called connect have a service to close. The topology is closed last,
        // after the client side is gone.
        if (service != null) {
            socket.close();
            service.close();
        }
        topology.close();
    }

    private void connect(final boolean proxy) {
        connect(proxy, StandInTopology.discoveryOptions(60_000));
    }

    private void connect(final boolean proxy, final Options discovery) {
        // Only the replication server is named here; the replicas do not appear in the bootstrap
        // list, so requests that reach them are routed by the service's discovery.
        final List<String> bootstrap = List.of(topology.rsHostPort());
        // A one-second connect timeout keeps each failed connection attempt short, which helps the
        // no-discovery test finish inside its ten-second bound.
        final Options options = Options.defaultOptions()
                .set(LdapClients.CONNECT_TIMEOUT, org.braledex.util.time.Duration.duration(1, TimeUnit.SECONDS));
        // The proxy service is given no bind request of its own. The other service binds each of
        // its connections as APP with a simple bind, and that is the bound DN the replicas later
        // report.
        service = proxy
                ? LdapClients.newProxyLdapService(bootstrap, options, discovery)
                : LdapClients.newLdapService(bootstrap,
                        () -> Requests.newSimpleBindRequest(APP.toString(), "secret".toCharArray()),
                        options, discovery);
        // The proxy tests search once before anything else so that the first discovery has
        // completed.
        socket = service.connect().blockingGet();
    }

    /** Searches alice's entry and returns the names of the entries found. */
    private List<Dn> searchAlice() {
        // Keeps the DN of each SearchResultEntry and drops the final result; the ten-second
        // timeout turns a hang into a test failure.
        return socket.send(Requests.newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE, "(uid=alice)"))
                .ofType(SearchResultEntry.class).map(Entry::getName).toList().timeout(10, SECONDS).blockingGet();
    }

    /** The last search of dc=example,dc=com the replica received, with the DN bound on its connection. */
    private static InMemoryDirectory.Received lastSearch(final InMemoryDirectory replica) {
        // Keeps only searches based on dc=example,dc=com, so searches with other bases are
        // ignored. Returns null rather than failing when the replica got none, which lets a test
        // assert that a replica was never searched.
        final List<InMemoryDirectory.Received> searches = replica.getReceived().stream()
                .filter(r -> r.request() instanceof SearchRequest
                        && ((SearchRequest) r.request()).getName().equals(Dn.valueOf("dc=example,dc=com")))
                .collect(Collectors.toList());
        return searches.isEmpty() ? null : searches.get(searches.size() - 1);
    }

    private void assertRefused(final ResultCode expected, final Request request) {
        // The result code is read from the cause of the RuntimeException thrown by
        // blockingSubscribe; if that cause is not an LdapException, the cast fails the test.
        final RuntimeException e = assertThrows(RuntimeException.class,
                () -> socket.send(request).timeout(10, SECONDS).blockingSubscribe());
        assertEquals(expected, ((LdapException) e.getCause()).getResultCode());
    }

    @Test
    public void searchesReachThePrimaryReplicaOverPreAuthenticatedConnections() {
        connect(false);
        assertEquals(List.of(ALICE), searchAlice());
        // replica1 is the primary: its search arrived on a connection bound as APP. replica2 must
        // have received no search of the base at all.
        assertEquals(APP, lastSearch(topology.replica1).boundDn());
        assertEquals(null, lastSearch(topology.replica2));
    }

    @Test
    public void searchesFailWithoutHangingWhileNoDiscoverySucceedsAndOnceTheServiceIsClosed() {
        // Discovery never succeeds: the replication server refuses its bind.
        connect(false, StandInTopology.discoveryOptions(60_000).set(ReplicationServiceDiscoveryMechanism.BIND_REQUEST,
                Requests.newSimpleBindRequest("cn=Directory Manager", "wrong".toCharArray())));
        // Both refusals must come within ten seconds, so a search that waits on a discovery that
        // never succeeds fails here instead of running to the class timeout of 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertRefused(ResultCode.CLIENT_SIDE_CONNECT_ERROR,
                    Requests.newSearchRequest("dc=example,dc=com", SearchScope.BASE_OBJECT, "(objectClass=*)"));
            // After close, connect still returns a socket, and a search on it is refused with the
            // same code rather than hanging.
            service.close();
            socket = service.connect().blockingGet();
            assertRefused(ResultCode.CLIENT_SIDE_CONNECT_ERROR,
                    Requests.newSearchRequest("dc=example,dc=com", SearchScope.BASE_OBJECT, "(objectClass=*)"));
        });
    }

    @Test
    public void aSendOnAClosedSocketStillLetsTheServiceCloseItsPools() throws Exception {
        connect(false);
        assertEquals(List.of(ALICE), searchAlice());
        // The client socket is closed first, so the next search fails; closing the service
        // afterwards must still close its pooled connections.
        socket.close();
        assertThrows(RuntimeException.class, this::searchAlice);
        service.close();
        // The pool's connections, bound as the service's account, end with an unbind.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!poolConnectionUnbound() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(poolConnectionUnbound());
    }

    private boolean poolConnectionUnbound() {
        // Looks only at replica1, the replica that served the search in this test, and requires
        // the unbind to come on a connection bound as APP.
        return topology.replica1.getReceived().stream()
                .anyMatch(r -> r.request() instanceof UnbindRequest && APP.equals(r.boundDn()));
    }

    @Test
    public void refusesClientBinds() {
        connect(false);
        // The non-proxy service binds as its own account, so a bind sent by the client is refused
        // with a client-side code.
        assertRefused(ResultCode.CLIENT_SIDE_NOT_SUPPORTED,
                Requests.newSimpleBindRequest(ALICE.toString(), "wonderland".toCharArray()));
    }

    @Test
    public void searchesGoToTheOtherReplicaWhenThePrimaryStops() {
        connect(false);
        assertEquals(List.of(ALICE), searchAlice());
        // Stopping the primary must send later searches to replica2, which lastSearch then checks
        // for a search bound as APP.
        topology.replica1.close();
        // A search racing with the stop may fail; the next ones go to replica 2.
        List<Dn> found = List.of();
        // Up to three attempts, stopping at the first non-empty result. If all three fail, found
        // stays empty and the next assertion fails.
        for (int attempt = 0; attempt < 3 && found.isEmpty(); attempt++) {
            try {
                found = searchAlice();
            } catch (RuntimeException e) {
                // raced with the stop
            }
        }
        assertEquals(List.of(ALICE), found);
        assertEquals(APP, lastSearch(topology.replica2).boundDn());
    }

    @Test
    public void proxySendsClientBindsToAReplicaAndProxiesTheBoundDn() {
        connect(true);
        searchAlice(); // waits for the first discovery
        assertEquals(ResultCode.SUCCESS, socket.send(Requests.newSimpleBindRequest(ALICE.toString(),
                "wonderland".toCharArray())).ofType(Result.class).blockingLast().getResultCode());
        assertEquals(List.of(ALICE), searchAlice());
        // The proxy carries the client's bound identity as the first control of the forwarded
        // search, with a value of "dn:" plus the DN. Binding as ALICE gives
        // "dn:uid=alice,dc=example,dc=com".
        final Control control = lastSearch(topology.replica1).request().getControls().get(0);
        assertEquals("2.16.840.1.113730.3.4.18", control.getOid());
        assertEquals("dn:" + ALICE, control.getValue().toString());
        // A failed bind leaves the anonymous identity, not the previous or a null one.
        assertRefused(ResultCode.INVALID_CREDENTIALS, Requests.newSimpleBindRequest(ALICE.toString(), "wrong".toCharArray()));
        searchAlice();
        // "dn:" with nothing after it is the anonymous identity the failed bind must leave.
        assertEquals("dn:", lastSearch(topology.replica1).request().getControls().get(0).getValue().toString());
    }

    @Test
    public void proxyRefusesSaslBindsAndStartTls() throws Exception {
        connect(true);
        searchAlice(); // waits for the first discovery
        // In proxy mode, a SASL EXTERNAL bind and the StartTLS extended request are both refused
        // with PROTOCOL_ERROR. The SaslClient is created only to build the bind request.
        assertRefused(ResultCode.PROTOCOL_ERROR, Requests.newSaslBindRequest(
                Sasl.createSaslClient(new String[] {"EXTERNAL"}, null, "ldap", "127.0.0.1", null, null)));
        assertRefused(ResultCode.PROTOCOL_ERROR, Requests.newExtendedRequest("1.3.6.1.4.1.1466.20037", null));
    }

    @Test
    public void refusesAnEmptyBootstrapList() {
        // Construction itself fails for an empty bootstrap list. service stays null, so stop only
        // closes the topology.
        assertThrows(IllegalArgumentException.class,
                () -> LdapClients.newProxyLdapService(List.of(), Options.defaultOptions(), Options.defaultOptions()));
    }
}
