/*
 * Discovers LDAP replicas by asking a set of bootstrap replication servers which servers they
 * know, then contacting each candidate to confirm it and enrich it from its own configuration. A
 * scheduled refresh runs the pipeline. Each bootstrap endpoint is bound to and searched under
 * cn=servers,cn=topology,cn=monitor, falling back to cn=Servers,cn=admin data, and every
 * non-standalone entry becomes a Partition.Server keyed to an empty ReplicationDomains. Each
 * candidate is then connected to on its endpoints and its cn=config is read to fill group IDs and
 * replicated base DNs; only servers whose connection handler matches the contacted endpoint are
 * kept. The resulting map replaces a volatile snapshot, which getPartition reads once per call to
 * split servers into primary, secondary and non-compliant sets.
 */
package org.braledex.opendj.discovery;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.HostPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Represents a service discovery {@code ServiceDiscoveryMechanism} that retrieve
 * its data from the OpenDJ replication servers, then checks the configuration
 * of each discovered replica.
 * <p>
 * The following option should be set when creating this service discovery mechanism:
 * <ul>
 * <li>{@link #BOOTSTRAP_REPLICATION_SERVERS bootstrap replication servers}</li>
 * </ul>
 * This following options are used for the connections with all servers:
 * <ul>
 * <li>{@link #BIND_REQUEST bind request}</li>
 * </ul>
 * It's also possible to set a primary group id.
 *
 */
public final class ReplicationServiceDiscoveryMechanism extends PeriodicServiceDiscoveryMechanism {
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();
    /**
     * Parsed once with the core schema; it is the subtree base for every per-replica configuration
     * search in searchReplicaConfiguration.
     */
    private static final Dn DN_CONFIG_ROOT = Dn.valueOf("cn=config", Schema.getCoreSchema());

    /** Bind request used when connecting to the replication servers and to the replicas. */
    public static final Option<BindRequest> BIND_REQUEST = Option.of(BindRequest.class, null);
    /** Set of OpenDJ replication servers which will be used to discover other replicas. */
    public static final Option<Set<HostPort>> BOOTSTRAP_REPLICATION_SERVERS = Option.of(Set.class, Set.of());
    /** Group ID of the primary servers, given as a string; when not set, every server is primary. */
    public static final Option<String> PRIMARY_GROUP_ID = Option.of(String.class, null);

    /**
     * Holds the replication domains confirmed on one replica: each replicated base DN that also
     * appears among the replica's naming contexts, mapped to the group ID read from its domain
     * entry. Equality is by map content, so refreshReplicas detects a change in domains or group
     * IDs even when the set of servers stays the same.
     */
    @VisibleForTesting
    static class ReplicationDomains {
        private final Map<Dn, GroupId> baseDnToGroupId = new HashMap<>();

        /**
         * A repeated base DN overwrites its group ID; this happens when the same replica is read
         * again through another of its endpoints.
         */
        void addBaseDn(final Dn baseDN, final GroupId groupId) {
            this.baseDnToGroupId.put(baseDN, groupId);
        }

        boolean hasBaseDN(final Dn baseDN) {
            return this.baseDnToGroupId.containsKey(baseDN);
        }

        /**
         * Returns the map's live key view, so later addBaseDn calls are visible through it.
         */
        Collection<Dn> getBaseDNs() {
            return this.baseDnToGroupId.keySet();
        }

        /**
         * Returns null for a base DN that was never added.
         */
        GroupId getGroupId(final Dn baseDN) {
            return this.baseDnToGroupId.get(baseDN);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            final ReplicationDomains that = (ReplicationDomains) o;

            return Objects.equals(this.baseDnToGroupId, that.baseDnToGroupId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.baseDnToGroupId);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(baseDnToGroupId=" + this.baseDnToGroupId + ')';
        }
    }

    /**
     * Common view over the two kinds of replication-server entries, letting searchReplicasOnRSs
     * skip pure replication servers and convert the rest without knowing which monitor tree they
     * came from.
     */
    interface ServerInfo {
        boolean isStandaloneRs();
        /**
         * Both implementations return null when no usable endpoint fits the connection mode in
         * ldapOptions, after logging a warning that names configName.
         */
        Partition.Server toReplica(String configName, Options ldapOptions);
    }

    /**
     * Represents an OpenDJ server retrieved from the cn=Servers,cn=admin data
     * data entry.
     */
    @VisibleForTesting
    static final class AdminDataServerInfo implements ServerInfo {

        /**
         * Kept only for log messages and toString.
         */
        private final Entry serverEntry;
        private final String hostname;
        private final boolean ldapEnabled;
        /**
         * An Integer, so a missing port can be held as null; isStandaloneRs and toReplica both
         * test for that.
         */
        private final Integer ldapPort;
        private final boolean startTlsEnabled;
        private final boolean ldapsEnabled;
        private final Integer ldapsPort;

        /**
         * Searches one level below cn=Servers,cn=admin data, so each returned entry describes one
         * server.
         */
        private static SearchRequest getSearchRequest() {
            return Requests.newSearchRequest("cn=Servers,cn=admin data", SearchScope.SINGLE_LEVEL);
        }

        @VisibleForTesting
        AdminDataServerInfo(final Entry adminDataServerEntry) {
            this.serverEntry = adminDataServerEntry;

            // The boolean flags default to false when the attribute is absent, so an entry lacking
            // ldapEnabled is treated as having its LDAP handler disabled.
            this.hostname = adminDataServerEntry.parseAttribute("hostname").asString();
            this.ldapEnabled = adminDataServerEntry.parseAttribute("ldapEnabled").asBoolean(false);
            this.ldapPort = adminDataServerEntry.parseAttribute("ldapport").asInteger();
            this.startTlsEnabled = adminDataServerEntry.parseAttribute("startTLSEnabled").asBoolean(false);
            this.ldapsEnabled = adminDataServerEntry.parseAttribute("ldapsEnabled").asBoolean(false);
            this.ldapsPort = adminDataServerEntry.parseAttribute("ldapsport").asInteger();
        }

        @Override
        public boolean isStandaloneRs() {
            // Only the LDAP and LDAPS handlers are checked, since StartTLS shares the LDAP port in
            // toReplica. For example, ldapEnabled=false with ldapport -1 and ldapsEnabled=false
            // with no ldapsport is standalone, but ldapEnabled=false with ldapport 1389 is not,
            // and toReplica then rejects it.
            return connectionHandlerNotConfigured(this.ldapEnabled, this.ldapPort)
                && connectionHandlerNotConfigured(this.ldapsEnabled, this.ldapsPort);
        }

        private boolean connectionHandlerNotConfigured(final boolean enabled, final Integer port) {
            // A disabled handler with a real port, such as 1389, still counts as configured.
            return !enabled && (port == null || port.intValue() == -1);
        }

        /**
         * Converts this server info to a {@link Partition.Server} object by taking the
         * LDAP connection information of the server when no SSL options are set in
         * {@code ldapOptions}, or else the LDAPS or LDAP StartTLS connection information.
         *
         * @return the server, or {@code null} if it cannot be contacted
         */
        @Override
        @VisibleForTesting
        public Partition.Server toReplica(final String configName, final Options ldapOptions) {
            // Without a hostname no HostPort can be built, so the entry is logged and dropped
            // before any port is examined.
            if (this.hostname == null) {
                logger.warn(CoreMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_MISSING_HOSTNAME, this);
                return null;
            }
            // The port chosen here must match the protocol that these same options use when
            // retainMatchingReplicas later connects to the replica.
            if (ldapOptions.get(LdapClients.SSL_OPTIONS) == null) {
                // Use the LDAP port
                return toReplica(this.hostname, this.ldapEnabled, this.ldapPort, configName, ldapOptions, this.serverEntry);
            } else if (ldapOptions.get(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS)) {
                // Use the StartTLS port of LDAP
                return toReplica(this.hostname, this.ldapEnabled && this.startTlsEnabled, this.ldapPort, configName,
                        ldapOptions, this.serverEntry);
            } else {
                // Use the LDAPS port
                return toReplica(this.hostname, this.ldapsEnabled, this.ldapsPort, configName, ldapOptions, this.serverEntry);
            }
        }

        /**
         * Builds the server only when the chosen handler is enabled and has a port. For example,
         * ldapEnabled=true with ldapport 1389 on host h gives HostPort(h, 1389), while
         * ldapEnabled=true with no ldapport falls through to the logged null.
         */
        private static Partition.Server toReplica(final String hostname, final boolean portEnabled, final Integer port,
                final String configName, final Options ldapOptions, final Entry entry) {
            if (portEnabled && port != null) {
                return new Partition.Server(new HostPort(hostname, port), ldapOptions);
            }
            return impossibleToContactServer(configName, entry);
        }

        @Override
        public String toString() {
            return this.serverEntry.toString();
        }
    }

    /**
     * Represents an OpenDJ server retrieved from the cn=servers,cn=topology,cn=monitor
     * data entry.
     */
    @VisibleForTesting
    static final class TopologyServerInfo implements ServerInfo {

        private final Entry serverEntry;
        private final boolean isReplicationServerConfigured;
        /**
         * Each endpoint set is parsed from host:port strings; an empty set means the entry lists
         * no endpoint of that kind.
         */
        private final Set<HostPort> ldapEndpoints;
        private final Set<HostPort> ldapsEndpoints;
        private final Set<HostPort> ldapStartTlsEndpoints;

        /**
         * searchServersFromReplicationServers treats an EntryNotFoundException from this search as
         * the signal to fall back to cn=admin data.
         */
        public static SearchRequest getSearchRequest() {
            return Requests.newSearchRequest("cn=servers,cn=topology,cn=monitor", SearchScope.SINGLE_LEVEL);
        }

        @VisibleForTesting
        TopologyServerInfo(final Entry topologyServerEntry) {
            this.serverEntry = topologyServerEntry;

            // Only the presence of a changelog host:port is recorded, not its value.
            this.isReplicationServerConfigured = serverEntry.parseAttribute("ds-mon-changelog-hostport").asString() != null;
            this.ldapEndpoints = serverEntry.parseAttribute("ds-mon-ldap-hostport")
                    .asSetOfString(HostPort::valueOf, new HostPort[0]);
            this.ldapsEndpoints = serverEntry.parseAttribute("ds-mon-ldaps-hostport")
                    .asSetOfString(HostPort::valueOf, new HostPort[0]);
            this.ldapStartTlsEndpoints = serverEntry.parseAttribute("ds-mon-ldap-starttls-hostport")
                    .asSetOfString(HostPort::valueOf, new HostPort[0]);
        }

        @Override
        public boolean isStandaloneRs() {
            // Unlike the admin-data check, a server is skipped here only when it runs a changelog
            // and exposes no client endpoint at all. An entry with neither a changelog nor
            // endpoints is kept and later rejected by toReplica with a warning.
            return isReplicationServerConfigured && this.ldapEndpoints.isEmpty() && this.ldapsEndpoints.isEmpty()
                    && this.ldapStartTlsEndpoints.isEmpty();
        }

        /**
         * Converts this server info to a {@link Partition.Server} object by taking the
         * appropriate connection endpoints of the server depending on {@code ldapOptions}.
         *
         * @return the server, or {@code null} if it cannot be contacted
         */
        @Override
        @VisibleForTesting
        public Partition.Server toReplica(final String configName, final Options ldapOptions) {
            final Collection<HostPort> effectiveLdapEndpoints;
            if (ldapOptions.get(LdapClients.SSL_OPTIONS) == null) {
                // Use the LDAP port
                effectiveLdapEndpoints = this.ldapEndpoints;
            } else if (ldapOptions.get(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS)) {
                // Use the StartTLS port of LDAP
                effectiveLdapEndpoints = this.ldapStartTlsEndpoints;
            } else {
                // Use the LDAPS port
                effectiveLdapEndpoints = this.ldapsEndpoints;
            }

            // All endpoints of the selected kind are handed to the server, which lets
            // retainMatchingReplicas try each in turn. An empty selection, such as an LDAPS-only
            // server when plain LDAP is configured, yields the logged null.
            return !effectiveLdapEndpoints.isEmpty()
                    ? new Partition.Server(effectiveLdapEndpoints, ldapOptions)
                    : impossibleToContactServer(configName, this.serverEntry);
        }

        @Override
        public String toString() {
            return this.serverEntry.toString();
        }
    }

    /**
     * Shared by both ServerInfo kinds. It flattens the entry's text by replacing line separators
     * with commas so the warning stays on one log line, and it returns null so callers can return
     * its result directly.
     */
    private static Partition.Server impossibleToContactServer(final String configName, final Entry entry) {
        logger.warn(CoreMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_CONNECT_TO_REPLICA,
                entry.getName(), configName, entry.toString().strip().replace(System.lineSeparator(), ", "));
        return null;
    }

    /**
     * Replaced as a whole by refreshReplicas rather than updated in place; volatile makes each new
     * map visible to getPartition callers on other threads. It starts empty, so a partition
     * requested before the first refresh has no servers.
     */
    private volatile Map<Partition.Server, ReplicationDomains> replicas = new HashMap<>();
    /**
     * Fixed at construction; an empty set, which is the option's default, means every refresh
     * finds no replicas.
     */
    private final Set<HostPort> rsAdminEndpoints;

    /**
     * Creates a {@code ReplicationServiceDiscoveryMechanism} using the replication
     * servers of {@link #BOOTSTRAP_REPLICATION_SERVERS} to fetch the replicas.
     *
     * @param options
     *          the options of this service discovery mechanism
     */
    public ReplicationServiceDiscoveryMechanism(Options options) {
        this.options = Reject.checkNotNull(options);
        this.rsAdminEndpoints = options.get(BOOTSTRAP_REPLICATION_SERVERS);
    }

    @Override
    Callable<Boolean> getScheduledTask() {
        // Each scheduled run performs a full discovery and reports whether the published replica
        // map changed.
        return this::refreshReplicas;
    }

    private boolean refreshReplicas() {
        // Discovery runs in two steps: first the candidates from the replication servers, then
        // only those confirmed by their own configuration. Both steps open fresh connections on
        // every run.
        final Map<Partition.Server, ReplicationDomains> newReplicas =
                retainMatchingReplicas(retrieveAllReplicasFromReplicationServers(this.rsAdminEndpoints));

        // equals compares the servers and their ReplicationDomains contents, so a changed group ID
        // or base DN also counts as a change. When nothing differs, the existing map is kept and
        // false is returned.
        if (!this.replicas.equals(newReplicas)) {
            this.replicas = newReplicas;
            return true;
        }
        return false;
    }

    /**
     * Gets a partition containing all replicas for all base DN specified in
     * {@code baseDNs}. If {@code baseDNs} is empty, all replicas are returned.
     *
     * @param baseDNs The partition's base DNs.
     * @return The replicas in the partition.
     */
    @Override
    public Partition getPartition(final Collection<Dn> baseDNs) {
        // LinkedHashSet keeps the first-seen order and drops an equal server added again for
        // another base DN.
        final Collection<Partition.Server> primaryServers = new LinkedHashSet<>();
        final Collection<Partition.Server> secondaryServers = new LinkedHashSet<>();

        // This can potentially be reassigned by the background refresh thread.
        // Therefore we only read it once and iterate over a static version.
        Map<Partition.Server, ReplicationDomains> immutableReplicasRef = this.replicas;

        final Set<Partition.Server> nonCompliantServers;
        // With no requested base DNs, every replica is placed once per base DN it replicates, and
        // none is non-compliant. A replica with no confirmed base DN appears in no set at all.
        if (baseDNs.isEmpty()) {
            nonCompliantServers = Collections.emptySet();
            for (Map.Entry<Partition.Server, ReplicationDomains> replica : immutableReplicasRef.entrySet()) {
                for (Dn baseDN : replica.getValue().getBaseDNs()) {
                    addReplicaToPrimaryOrSecondaryServers(replica, baseDN, primaryServers, secondaryServers);
                }
            }
        } else {
            nonCompliantServers = new LinkedHashSet<>();
            // Each requested base DN is checked against every replica. A replica lacking one of
            // them is reported as non-compliant, and if it holds another requested DN it is also
            // listed as primary or secondary. For example, with baseDNs {dc=a, dc=b}, no primary
            // group and a replica holding only dc=a, that replica lands in both the primary set
            // and the non-compliant set.
            for (Dn baseDN : baseDNs) {
                for (final Map.Entry<Partition.Server, ReplicationDomains> replica : immutableReplicasRef.entrySet()) {
                    if (replica.getValue().hasBaseDN(baseDN)) {
                        addReplicaToPrimaryOrSecondaryServers(replica, baseDN, primaryServers, secondaryServers);
                    } else {
                        nonCompliantServers.add(replica.getKey());
                    }
                }
            }
        }
        return new Partition("(unconfigured)", primaryServers, secondaryServers, nonCompliantServers);
    }

    /**
     * Runs once per replica and base DN, so without a server-level group ID a replica whose
     * domains carry different group IDs can be placed in both the primary and the secondary set.
     */
    private void addReplicaToPrimaryOrSecondaryServers(final Map.Entry<Partition.Server, ReplicationDomains> replica,
            final Dn baseDN, final Collection<Partition.Server> primaryServers,
            final Collection<Partition.Server> secondaryServers) {
        final Partition.Server server = new Partition.Server(replica.getKey());
        final String primaryGroupId = this.options.get(PRIMARY_GROUP_ID);
        // Without a primary group ID, every placement is primary. Otherwise the option string is
        // parsed on every call and compared with the replica's effective group ID; a mismatch,
        // including a replica with no group ID, makes it secondary. For example, with primary
        // group 1, a server whose root config sets group 2 is secondary for all its base DNs.
        if (primaryGroupId != null
                && !GroupId.newGroupId(primaryGroupId).equals(getGroupId(replica, baseDN))) {
            secondaryServers.add(server);
        } else {
            primaryServers.add(server);
        }
    }

    private GroupId getGroupId(Map.Entry<Partition.Server, ReplicationDomains> replica, Dn baseDN) {
        // The Partition.Server can override the group ID.
        GroupId groupId = replica.getKey().getGroupId();
        // A group ID from the server's root configuration, set in searchReplicaConfiguration, wins
        // for all base DNs; only when it is null is the per-domain group ID used.
        return groupId != null ? groupId : replica.getValue().getGroupId(baseDN);
    }

    /**
     * Queries each bootstrap endpoint in turn into one shared map. A failure on one endpoint is
     * logged and the loop continues, so the map holds whatever the reachable replication servers
     * reported. A server reported twice keeps one entry, and every value is still an empty
     * ReplicationDomains at this stage.
     */
    private Map<Partition.Server, ReplicationDomains> retrieveAllReplicasFromReplicationServers(
            final Set<HostPort> rsAdminEndpoints) {
        final BindRequest bindRequest = this.options.get(BIND_REQUEST);
        final Map<Partition.Server, ReplicationDomains> replicas = new HashMap<>();
        for (HostPort rsAdminEndpoint : rsAdminEndpoints) {
            // Try-with-resources closes the connection and then the factory on every exit,
            // including an LdapException from the bind or the search.
            try (final ConnectionFactory factory =
                            new LdapConnectionFactory(rsAdminEndpoint.getHostName(), rsAdminEndpoint.getPort(), this.options);
                    final Connection connection = factory.getConnection()) {
                searchServersFromReplicationServers(
                        "(unconfigured)", this.options, bindRequest, replicas, rsAdminEndpoint, connection);
            } catch (LdapException e) {
                logger.error(CoreMessages.ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_RETRIEVE_REPLICAS,
                        rsAdminEndpoint, "(unconfigured)", e);
            }
        }
        return replicas;
    }

    @VisibleForTesting
    static void searchServersFromReplicationServers(
            final String configName,
            final Options options,
            final BindRequest bindRequest,
            final Map<Partition.Server, ReplicationDomains> replicas,
            final HostPort rsAdminEndpoint,
            final Connection connection) throws LdapException {
        // The bind runs once before both searches, so the fallback search reuses the same
        // authenticated connection.
        connection.bind(bindRequest);
        try {
            // The topology search fails before any entry is converted, so the failed attempt adds
            // nothing to the map before the fallback runs.
            searchReplicasInCnTopologyOnRSs(configName, options, replicas, rsAdminEndpoint, connection);
        } catch (EntryNotFoundException e) {
            // If cn=topology,cn=monitor is not found, try again with cn=admin data
            searchReplicasInCnAdminDataOnRSs(configName, options, replicas, rsAdminEndpoint, connection);
        }
    }

    @VisibleForTesting
    static void searchReplicasInCnAdminDataOnRSs(final String configName, final Options ldapOptions,
            final Map<Partition.Server, ReplicationDomains> replicas, final HostPort rsAdminEndpoint,
            final Connection connection) throws LdapException {
        // Entries are converted with AdminDataServerInfo, which selects ports from the
        // ldapEnabled, ldapsEnabled and startTLSEnabled flags.
        searchReplicasOnRSs(configName, ldapOptions, replicas, rsAdminEndpoint, connection,
            AdminDataServerInfo.getSearchRequest(), AdminDataServerInfo::new);
    }

    @VisibleForTesting
    static void searchReplicasInCnTopologyOnRSs(final String configName, final Options ldapOptions,
            final Map<Partition.Server, ReplicationDomains> replicas, final HostPort rsAdminEndpoint,
            final Connection connection) throws LdapException {
        searchReplicasOnRSs(configName, ldapOptions, replicas, rsAdminEndpoint, connection,
            TopologyServerInfo.getSearchRequest(), TopologyServerInfo::new);
    }

    /**
     * Collects every entry first and then converts each one. Standalone replication servers are
     * skipped without logging, while an entry that yields no usable server produces a second
     * warning, naming the replication server that reported it, on top of the one from toReplica.
     */
    private static void searchReplicasOnRSs(final String configName, final Options ldapOptions,
            final Map<Partition.Server, ReplicationDomains> replicas, final HostPort rsAdminEndpoint,
            final Connection connection, final SearchRequest searchRequest,
            final Function<Entry, ServerInfo> toServerInfo) throws LdapException {
        final List<Entry> entries = new ArrayList<>();
        connection.search(searchRequest, entries);

        for (Entry e : entries) {
            final ServerInfo serverInfo = toServerInfo.apply(e);
            if (serverInfo.isStandaloneRs()) {
                // Do not add the server to the list of replicas since it's just a standalone RS
                continue;
            }
            final Partition.Server server = serverInfo.toReplica(configName, ldapOptions);
            if (server != null) {
                // Each candidate starts with empty domains; retainMatchingReplicas fills them from
                // the replica itself.
                replicas.put(server, new ReplicationDomains());
            } else {
                logger.warn(CoreMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_WRONG_REPLICA, rsAdminEndpoint,
                        e.getName());
            }
        }
    }

    /**
     * For every candidate, each LDAP endpoint is tried with a fresh connection that uses the
     * candidate's own options but this mechanism's bind request. The loop does not stop at the
     * first success: each endpoint read without error is passed to setLdapEndpointToUse, even when
     * its configuration did not confirm it, so the last such endpoint is the one left set. A
     * candidate with no confirmed endpoint is absent from the result and so from the next
     * published map.
     */
    private Map<Partition.Server, ReplicationDomains> retainMatchingReplicas(
            Map<Partition.Server, ReplicationDomains> replicas) {
        final Map<Partition.Server, ReplicationDomains> results = new HashMap<>();
        for (final Map.Entry<Partition.Server, ReplicationDomains> replica : replicas.entrySet()) {
            final Partition.Server replicaServer = replica.getKey();
            for (final HostPort ldapEndpoint : replicaServer.getLdapEndpoints()) {
                try (final ConnectionFactory factory =
                        new LdapConnectionFactory(ldapEndpoint.getHostName(), ldapEndpoint.getPort(), replicaServer.getOptions());
                        Connection connection = factory.getConnection()) {
                    connection.bind(this.options.get(BIND_REQUEST));

                    searchReplicaConfiguration(results, replica, ldapEndpoint, connection);
                    replicaServer.setLdapEndpointToUse(ldapEndpoint);
                } catch (LdapException | UnknownHostException e) {
                    // Log and go on with the next endpoint
                    logger.error(CoreMessages.ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_AUTO_CONFIGURE_REPLICA,
                            ldapEndpoint, "(unconfigured)", e);
                }

            }
        }
        return results;
    }

    /**
     * Reads the replica's root DSE and, in one subtree search under cn=config, three kinds of
     * entries: the connection handler listening on the contacted port, every replication domain,
     * and the root configuration. Domain base DNs are kept only if the root DSE lists them as
     * naming contexts. The server is added to results only when a handler on that port accepts the
     * contacted hostname.
     */
    @VisibleForTesting
    static void searchReplicaConfiguration(final Map<Partition.Server, ReplicationDomains> results,
            final Map.Entry<Partition.Server, ReplicationDomains> replica, final HostPort replicaServerLdapEndpoint,
            final Connection connection) throws LdapException, UnknownHostException {
        final RootDse rootDSE = RootDse.readRootDse(connection);
        final Partition.Server replicaServer = replica.getKey();

        // Take advantage of this call for storing data required by getPartition()
        // while we have a connection open on the appropriate endpoint
        final Filter filter = Filter.or(
                Filter.equality("ds-cfg-listen-port", replicaServerLdapEndpoint.getPort()),
                Filter.equality("objectclass", "ds-cfg-replication-domain"),
                Filter.equality("objectclass", "ds-cfg-root-config")
        );
        // Only the attributes read below are requested; ds-cfg-group-id is read from both
        // root-config and domain entries.
        final SearchRequest searchRequest =
                Requests.newSearchRequest(DN_CONFIG_ROOT, SearchScope.WHOLE_SUBTREE, filter)
                        .addAttribute("objectClass",
                                "ds-cfg-listen-port",
                                "ds-cfg-listen-address",
                                "ds-cfg-base-dn",
                                "ds-cfg-group-id");
        final List<Entry> entries = new ArrayList<>();
        connection.search(searchRequest, entries);
        // results receives the very ReplicationDomains object held by replica, so base DNs added
        // by entries that come after the handler entry still show up in results, and entry order
        // does not matter.
        for (final Entry searchEntry : entries) {
            final Set<String> objectClasses = searchEntry.parseAttribute("objectClass").asSetOfString();
            final Attribute listenPortAttr = searchEntry.getAttribute("ds-cfg-listen-port");
            final Set<String> listenAddresses = searchEntry.parseAttribute("ds-cfg-listen-address").asSetOfString();
            final GroupId groupId = searchEntry.parseAttribute("ds-cfg-group-id")
                    .asString(GroupId::newGroupId);

            // Object classes are tested before the listen port. Any other returned entry matched
            // only the listen-port term of the filter, so its port equals the contacted one.
            if (objectClasses.contains("ds-cfg-root-config")) {
                // Stored on the server itself, where getGroupId in this class gives it precedence
                // over per-domain values.
                replica.getKey().setGroupId(groupId);
            } else if (objectClasses.contains("ds-cfg-replication-domain")) {
                final Dn baseDn = searchEntry.parseAttribute("ds-cfg-base-dn").asDn();
                // For example, a domain for dc=example,dc=com is dropped if the root DSE does not
                // list dc=example,dc=com as a naming context.
                if (rootDSE.getNamingContexts().contains(baseDn)) {
                    // Only keep the base DNs exposed as naming contexts of the replica
                    replica.getValue().addBaseDn(baseDn, groupId);
                }
            } else if (listenPortAttr != null) {
                // The port already matched through the filter; this check only confirms the
                // address.
                if (matchesHostname(listenAddresses, replicaServerLdapEndpoint.getHostName())) {
                    // Keep the replica only if its cn=config confirms that it
                    // listens on this endpoint.
                    results.put(replicaServer, replica.getValue());
                }
            }
        }
    }

    private static boolean matchesHostname(final Set<String> listenAddresses, final String hostName)
            throws UnknownHostException {
        return listenAddresses.isEmpty()
                || listenAddresses.contains(hostName)
                || listenAddresses.contains("0.0.0.0")
                // The listen addresses may be IP addresses,
                // so also check the IP address of the hostname.
                || listenAddresses.contains(InetAddress.getByName(hostName).getHostAddress());
    }
}
