package org.braledex.opendj.discovery;

import java.util.Collection;
import java.util.function.Consumer;

import org.braledex.opendj.ldap.Dn;

/**
 * Discovers the servers of a directory service and tells listeners when they change.
 */
public interface ServiceDiscoveryMechanism {

    /**
     * Returns the servers currently known for the given base DNs.
     *
     * @param baseDNs
     *          the base DNs the servers must serve; an empty collection asks for every server
     * @return the partition of the servers
     */
    Partition getPartition(Collection<Dn> baseDNs);

    /**
     * Registers a listener told each time the discovered servers change.
     *
     * @param listener
     *          the listener, given this mechanism
     */
    void registerChangeListener(Consumer<? super ServiceDiscoveryMechanism> listener);

    /** Stops the discovery; listeners are not told anything afterwards. */
    void close();
}
