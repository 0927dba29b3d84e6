package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.security.SslOptions;

/** The StartTLS extended request (RFC 4511); it carries the SSL options the client uses, which are not sent. */
public final class StartTlsExtendedRequest extends ExtendedRequest {
    /** The OID of the StartTLS extended operation. */
    public static final String OID = "1.3.6.1.4.1.1466.20037";

    private final SslOptions sslOptions;

    StartTlsExtendedRequest(final SslOptions sslOptions) {
        super(OID, null);
        this.sslOptions = sslOptions;
    }

    /** Returns the SSL options for the TLS layer installed once the server agrees. */
    public SslOptions getSslOptions() {
        return sslOptions;
    }
}
