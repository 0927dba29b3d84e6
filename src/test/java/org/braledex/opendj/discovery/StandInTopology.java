/*
 * Starts three in-memory directories from LDIF files: two replicas and a replication server whose
 * data names the replicas' ports. Also supplies discovery options that bind to them. The replicas
 * must start first because their ports are substituted into the replication server's data. close
 * shuts all three down, ignoring failures.
 */
package org.braledex.opendj.discovery;

import static org.braledex.opendj.discovery.ReplicationServiceDiscoveryMechanism.BIND_REQUEST;
import static org.braledex.opendj.discovery.ReplicationServiceDiscoveryMechanism.PRIMARY_GROUP_ID;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.stubs.InMemoryDirectory;
import org.braledex.util.Closeables;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;

/**
 * One replication server stand-in listing two replica stand-ins on loopback ports: replica 1 in
 * group 1 serving dc=example,dc=com and o=extra, replica 2 in group 2 serving dc=example,dc=com.
 */
public final class StandInTopology implements Closeable {
    public final InMemoryDirectory replica1;
    public final InMemoryDirectory replica2;
    public final InMemoryDirectory rs;

    public StandInTopology() throws IOException {
        // Each directory is created with port 0 and asked for its actual port afterwards.
        replica1 = new InMemoryDirectory(0).load(Path.of("stubs/data/replica1.ldif"), Map.of());
        replica2 = new InMemoryDirectory(0).load(Path.of("stubs/data/replica2.ldif"), Map.of());
        // The map fills the replica ports into the replication server's LDIF, which is how
        // discovery learns where each replica listens.
        rs = new InMemoryDirectory(0).load(Path.of("stubs/data/replication-server.ldif"),
                Map.of("replica1Port", replica1.getPort(), "replica2Port", replica2.getPort()));
    }

    /** The replication server's "host:port". */
    public String rsHostPort() {
        return "127.0.0.1:" + rs.getPort();
    }

    /** Discovery options: the stand-ins' admin account, group 1 primary, the given interval. */
    public static Options discoveryOptions(final long intervalMs) {
        // Group 1 as primary makes replica 1 primary and replica 2 secondary; the interval
        // controls how soon a change is noticed.
        return Options.defaultOptions()
                .set(BIND_REQUEST, Requests.newSimpleBindRequest("cn=Directory Manager", "password".toCharArray()))
                .set(PRIMARY_GROUP_ID, "1")
                .set(PeriodicServiceDiscoveryMechanism.DISCOVERY_INTERVAL,
                        Duration.duration(intervalMs, TimeUnit.MILLISECONDS));
    }

    @Override
    public void close() {
        // Each close is attempted even if an earlier one fails.
        Closeables.closeSilently(rs, replica1, replica2);
    }
}
