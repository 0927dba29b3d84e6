package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;

/** The proxied authorization v2 request control of RFC 4370; it is always critical. */
public final class ProxiedAuthV2RequestControl extends Control {
    /** The OID of this control. */
    public static final String OID = "2.16.840.1.113730.3.4.18";

    private ProxiedAuthV2RequestControl(final String authorizationId) {
        super(OID, true, ByteString.valueOfUtf8(authorizationId));
    }

    /** Returns a control asking the server to run the request as this authorization id ("dn:..." or "u:..."). */
    public static ProxiedAuthV2RequestControl newControl(final String authorizationId) {
        return new ProxiedAuthV2RequestControl(authorizationId);
    }
}
