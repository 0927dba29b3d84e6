package org.braledex.opendj.ldap;

import org.slf4j.LoggerFactory;

/** A listener told when the clients of a load balancer go online or offline. */
public interface LoadBalancerEventListener {

    /** A listener which logs the events. */
    LoadBalancerEventListener LOG_EVENTS = new LoadBalancerEventListener() {
        @Override
        public void handleLdapClientOnline(final LdapClient client) {
            LoggerFactory.getLogger(LoadBalancerEventListener.class).info("Server '{}' is online", client);
        }

        @Override
        public void handleLdapClientOffline(final LdapClient client, final LdapException error) {
            LoggerFactory.getLogger(LoadBalancerEventListener.class)
                         .warn("Server '{}' is offline: {}", client, error.getMessage());
        }
    };

    /**
     * Called when a client becomes available again.
     *
     * @param client The client.
     */
    void handleLdapClientOnline(LdapClient client);

    /**
     * Called when a client becomes unavailable.
     *
     * @param client The client.
     * @param error The error which made it unavailable.
     */
    void handleLdapClientOffline(LdapClient client, LdapException error);
}
