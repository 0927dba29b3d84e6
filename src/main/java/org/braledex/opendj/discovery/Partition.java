package org.braledex.opendj.discovery;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.braledex.util.Options;
import org.braledex.util.Reject;

/**
 * The servers of a directory service able to serve a set of base DNs: the primary servers are
 * preferred, the secondary ones are used when no primary server is available.
 */
public final class Partition {

    /**
     * A server of a partition: its LDAP endpoints, the one to use, the options used to connect to it
     * and its replication group ID.
     * <p>
     * Two servers are equal when they have the same endpoints.
     */
    public static final class Server {
        private final Set<HostPort> ldapEndpoints;
        private final Options options;
        private volatile HostPort ldapEndpointToUse;
        private volatile GroupId groupId;

        /**
         * Creates a server with one LDAP endpoint.
         *
         * @param ldapEndpoint the LDAP endpoint
         * @param options the options used to connect to the server
         */
        public Server(final HostPort ldapEndpoint, final Options options) {
            this(List.of(ldapEndpoint), options);
        }

        /**
         * Creates a server with several LDAP endpoints; the first one is used until told otherwise.
         *
         * @param ldapEndpoints the LDAP endpoints, not empty
         * @param options the options used to connect to the server
         */
        public Server(final Collection<HostPort> ldapEndpoints, final Options options) {
            Reject.ifNull(ldapEndpoints, options);
            Reject.ifTrue(ldapEndpoints.isEmpty(), "A server needs at least one LDAP endpoint");
            this.ldapEndpoints = Collections.unmodifiableSet(new LinkedHashSet<>(ldapEndpoints));
            this.options = options;
            this.ldapEndpointToUse = this.ldapEndpoints.iterator().next();
        }

        /**
         * Creates a copy of the given server, including its endpoint to use and its group ID.
         *
         * @param server the server to copy
         */
        public Server(final Server server) {
            this.ldapEndpoints = server.ldapEndpoints;
            this.options = server.options;
            this.ldapEndpointToUse = server.ldapEndpointToUse;
            this.groupId = server.groupId;
        }

        /**
         * Returns the LDAP endpoints of this server.
         *
         * @return the LDAP endpoints
         */
        public Set<HostPort> getLdapEndpoints() {
            return ldapEndpoints;
        }

        /**
         * Returns the LDAP endpoint to connect to.
         *
         * @return the LDAP endpoint to use
         */
        public HostPort getLdapEndpointToUse() {
            return ldapEndpointToUse;
        }

        /**
         * Sets the LDAP endpoint to connect to.
         *
         * @param ldapEndpointToUse the LDAP endpoint to use
         */
        public void setLdapEndpointToUse(final HostPort ldapEndpointToUse) {
            this.ldapEndpointToUse = ldapEndpointToUse;
        }

        /**
         * Returns the options used to connect to this server.
         *
         * @return the options
         */
        public Options getOptions() {
            return options;
        }

        /**
         * Returns the replication group ID of this server.
         *
         * @return the group ID, or {@code null} if unknown
         */
        public GroupId getGroupId() {
            return groupId;
        }

        /**
         * Sets the replication group ID of this server.
         *
         * @param groupId the group ID, may be {@code null}
         */
        public void setGroupId(final GroupId groupId) {
            this.groupId = groupId;
        }

        @Override
        public boolean equals(final Object o) {
            return this == o || (o instanceof Server && ldapEndpoints.equals(((Server) o).ldapEndpoints));
        }

        @Override
        public int hashCode() {
            return ldapEndpoints.hashCode();
        }

        @Override
        public String toString() {
            return "Server(" + ldapEndpointToUse + ", endpoints=" + ldapEndpoints + ", groupId=" + groupId + ')';
        }
    }

    private final String name;
    private final Set<Server> primaryServers;
    private final Set<Server> secondaryServers;
    private final Set<Server> nonCompliantServers;

    /**
     * Creates a partition.
     *
     * @param name the name of the partition
     * @param primaryServers the preferred servers
     * @param secondaryServers the servers used when no primary server is available
     * @param nonCompliantServers the servers which do not serve every requested base DN
     */
    public Partition(final String name, final Collection<Server> primaryServers,
            final Collection<Server> secondaryServers, final Collection<Server> nonCompliantServers) {
        this.name = name;
        this.primaryServers = Collections.unmodifiableSet(new LinkedHashSet<>(primaryServers));
        this.secondaryServers = Collections.unmodifiableSet(new LinkedHashSet<>(secondaryServers));
        this.nonCompliantServers = Collections.unmodifiableSet(new LinkedHashSet<>(nonCompliantServers));
    }

    /**
     * Returns the preferred servers.
     *
     * @return the primary servers
     */
    public Set<Server> getPrimaryServers() {
        return primaryServers;
    }

    /**
     * Returns the servers used when no primary server is available.
     *
     * @return the secondary servers
     */
    public Set<Server> getSecondaryServers() {
        return secondaryServers;
    }

    @Override
    public String toString() {
        return "Partition(" + name + ", primary=" + primaryServers + ", secondary=" + secondaryServers
                + ", nonCompliant=" + nonCompliantServers + ')';
    }
}
