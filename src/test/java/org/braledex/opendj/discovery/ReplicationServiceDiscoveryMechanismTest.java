package org.braledex.opendj.discovery;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.discovery.ReplicationServiceDiscoveryMechanism.BOOTSTRAP_REPLICATION_SERVERS;
import static org.braledex.opendj.discovery.ReplicationServiceDiscoveryMechanism.PRIMARY_GROUP_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.braledex.opendj.util.HostPort;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.opendj.ldap.Dn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The 20 second limit applies to each test, so a mechanism that never reports fails the test
 * instead of hanging it.
 */
@Timeout(20)
public class ReplicationServiceDiscoveryMechanismTest {
    private StandInTopology topology;
    private ReplicationServiceDiscoveryMechanism mechanism;
    /**
     * Filled by the change listener; each element is one notification from the mechanism.
     */
    private final BlockingQueue<ServiceDiscoveryMechanism> changes = new LinkedBlockingQueue<>();

    @BeforeEach
    public void start() throws Exception {
        topology = new StandInTopology();
    }

    @AfterEach
    public void stop() {
        if (mechanism != null) {
            mechanism.close();
        }
        topology.close();
    }

    private Partition discover(final String... baseDns) throws Exception {
        if (mechanism == null) {
            // Built once per test with a 200 ms interval; waiting for the first notification means
            // a discovery run has finished before any partition is requested.
            mechanism = new ReplicationServiceDiscoveryMechanism(StandInTopology.discoveryOptions(200)
                    .set(BOOTSTRAP_REPLICATION_SERVERS, Set.of(HostPort.valueOf(topology.rsHostPort()))));
            mechanism.registerChangeListener(changes::add);
            assertNotNull(changes.poll(5, SECONDS));
        }
        return mechanism.getPartition(Stream.of(baseDns).map(Dn::valueOf).collect(Collectors.toList()));
    }

    private static Set<Integer> ports(final Set<Partition.Server> servers) {
        // Each replica is identified by its LDAP port; Set.of with both ports would throw if they
        // were equal.
        return servers.stream().map(s -> s.getLdapEndpointToUse().getPort()).collect(Collectors.toSet());
    }

    private void assertPartition(final Partition partition, final Set<Integer> primary, final Set<Integer> secondary) {
        assertEquals(primary, ports(partition.getPrimaryServers()), partition::toString);
        assertEquals(secondary, ports(partition.getSecondaryServers()), partition::toString);
    }

    @Test
    public void findsReplicasThroughTopologyAndSplitsThemByGroupAndBaseDn() throws Exception {
        final Set<Integer> r1 = Set.of(topology.replica1.getPort());
        // Replica 1 is in primary group 1 and replica 2 is in group 2, so with no base DN and with
        // the shared suffix, replica 1 is primary and replica 2 is secondary.
        assertPartition(discover(), r1, Set.of(topology.replica2.getPort()));
        assertPartition(discover("dc=example,dc=com"), r1, Set.of(topology.replica2.getPort()));
        // Replica 2 does not serve o=extra.
        assertPartition(discover("o=extra"), r1, Set.of());
    }

    @Test
    public void everyReplicaIsPrimaryWithoutAPrimaryGroup() throws Exception {
        // Resetting returns the primary group to the option's default. Because the mechanism is
        // assigned here, discover reuses it instead of building one with group 1.
        mechanism = new ReplicationServiceDiscoveryMechanism(StandInTopology.discoveryOptions(200).reset(PRIMARY_GROUP_ID)
                .set(BOOTSTRAP_REPLICATION_SERVERS, Set.of(HostPort.valueOf(topology.rsHostPort()))));
        mechanism.registerChangeListener(changes::add);
        assertNotNull(changes.poll(5, SECONDS));
        assertPartition(discover(), Set.of(topology.replica1.getPort(), topology.replica2.getPort()), Set.of());
    }

    @Test
    public void findsReplicasThroughAdminDataWhenTopologyIsMissing() throws Exception {
        // With the topology monitor subtree gone, the same replicas must be found from other data
        // on the replication server.
        topology.rs.removeSubtree("cn=topology,cn=monitor");
        assertPartition(discover("dc=example,dc=com"),
                Set.of(topology.replica1.getPort()), Set.of(topology.replica2.getPort()));
    }

    @Test
    public void noticesTopologyChangeAtNextRunAndTellsListeners() throws Exception {
        discover();
        // discover has already consumed the first notification, so this poll waits for the next
        // run to notice the removed replica and notify.
        topology.rs.removeSubtree("ds-mon-server-id=replica2,cn=servers,cn=topology,cn=monitor");
        assertNotNull(changes.poll(5, SECONDS));
        assertPartition(discover(), Set.of(topology.replica1.getPort()), Set.of());
    }
}
