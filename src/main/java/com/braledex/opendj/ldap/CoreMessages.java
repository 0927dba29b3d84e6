package com.braledex.opendj.ldap;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg3;

/**
 * Messages of the core LDAP package; texts are in {@code core.properties}.
 */
public final class CoreMessages {

    /** The resource bundle name. */
    private static final String RESOURCE = "com.braledex.opendj.ldap.core";

    private CoreMessages() {
        // Do nothing.
    }

    /** Service discovery: the server %s has no host name and is ignored. */
    public static final Arg1<Object> WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_MISSING_HOSTNAME =
            new Arg1<>(CoreMessages.class, RESOURCE, "WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_MISSING_HOSTNAME", -1);

    /** Service discovery: the replica %s of the configuration %s cannot be contacted; its entry is: %s. */
    public static final Arg3<Object, Object, Object> WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_CONNECT_TO_REPLICA =
            new Arg3<>(CoreMessages.class, RESOURCE, "WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_CONNECT_TO_REPLICA", -1);

    /** Service discovery: cannot retrieve the replicas from the replication server %s of the configuration %s: %s. */
    public static final Arg3<Object, Object, Object> ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_RETRIEVE_REPLICAS =
            new Arg3<>(CoreMessages.class, RESOURCE, "ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_RETRIEVE_REPLICAS", -1);

    /** Service discovery: the replication server %s returned the unexpected replica entry %s. */
    public static final Arg2<Object, Object> WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_WRONG_REPLICA =
            new Arg2<>(CoreMessages.class, RESOURCE, "WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_WRONG_REPLICA", -1);

    /** Service discovery: cannot configure the replica %s of the configuration %s automatically: %s. */
    public static final Arg3<Object, Object, Object> ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_AUTO_CONFIGURE_REPLICA =
            new Arg3<>(CoreMessages.class, RESOURCE, "ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_AUTO_CONFIGURE_REPLICA", -1);

    /** Dropped an unexpected response to the request %s: %s. */
    public static final Arg2<Object, Object> WARN_DROPPED_UNEXPECTED_RESPONSE =
            new Arg2<>(CoreMessages.class, RESOURCE, "WARN_DROPPED_UNEXPECTED_RESPONSE", -1);

    /** Bind requests are only supported as the first operation of a connection: %s. */
    public static final Arg1<Object> ERR_LDAP_SERVICE_BIND_AT_ANYTIME_NOT_SUPPORTED =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_SERVICE_BIND_AT_ANYTIME_NOT_SUPPORTED", -1);

    /** The extended request %s is not supported. */
    public static final Arg1<Object> ERR_LDAP_SERVICE_EXTENDED_REQUEST_NOT_SUPPORTED =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_SERVICE_EXTENDED_REQUEST_NOT_SUPPORTED", -1);

    /** Only simple authentication is supported, not the authentication type %s. */
    public static final Arg1<Object> ERR_LDAP_SERVICE_ONLY_SIMPLE_AUTHN_SUPPORTED =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_SERVICE_ONLY_SIMPLE_AUTHN_SUPPORTED", -1);

    /** The availability check timed out after %s ms. */
    public static final Arg1<Object> AVAILABILITY_CHECK_TIMEOUT =
            new Arg1<>(CoreMessages.class, RESOURCE, "AVAILABILITY_CHECK_TIMEOUT", -1);

    /** The distribution load balancer cannot determine the partition of this extended operation. */
    public static final Arg0 DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP =
            new Arg0(CoreMessages.class, RESOURCE, "DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP", -1);

    /** An error occurred while processing a load balancer event: %s. */
    public static final Arg1<Object> ERR_LOAD_BALANCER_EVENT_PROCESSING =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_LOAD_BALANCER_EVENT_PROCESSING", -1);

    /** None of the %s servers is available; last failure: %s. */
    public static final Arg2<Object, Object> ERR_NO_OPERATIONAL_CONNECTION_FACTORIES =
            new Arg2<>(CoreMessages.class, RESOURCE, "ERR_NO_OPERATIONAL_CONNECTION_FACTORIES", -1);

    /** Cannot decode the affinity control, it is ignored: %s. */
    public static final Arg1<Object> WARN_DECODING_AFFINITY_CONTROL =
            new Arg1<>(CoreMessages.class, RESOURCE, "WARN_DECODING_AFFINITY_CONTROL", -1);

    /** No servers were given to the load balancer. */
    public static final Arg0 ERR_NO_DEFINED_CONNECTION_FACTORIES =
            new Arg0(CoreMessages.class, RESOURCE, "ERR_NO_DEFINED_CONNECTION_FACTORIES", -1);

    /** Connections through the proxy %s are not allowed. */
    public static final Arg1<Object> ERR_DISALLOWED_PROXY =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_DISALLOWED_PROXY", -1);

    /** An unexpected exception could not be delivered: %s. */
    public static final Arg1<Object> ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION", -1);

    /** The SASL bind with the mechanism %s needs more than one stage, which is not supported here. */
    public static final Arg1<Object> ERR_SASL_BIND_MULTI_STAGE =
            new Arg1<>(CoreMessages.class, RESOURCE, "ERR_SASL_BIND_MULTI_STAGE", -1);

    /** The certificate chain is not trusted because there are no trust managers. */
    public static final Arg0 ERR_NOT_TRUSTED_NO_TRUST_MANAGERS =
            new Arg0(CoreMessages.class, RESOURCE, "ERR_NOT_TRUSTED_NO_TRUST_MANAGERS", -1);

    /** The certificate chain is not trusted by any of the trust managers. */
    public static final Arg0 ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS =
            new Arg0(CoreMessages.class, RESOURCE, "ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS", -1);
}
