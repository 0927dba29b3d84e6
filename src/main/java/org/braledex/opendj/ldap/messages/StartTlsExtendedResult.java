package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.security.SslOptions;

/**
 * The result of a StartTLS request. On the server side it carries the SSL options of the TLS
 * layer installed once a success is written; they are not sent.
 */
public final class StartTlsExtendedResult extends ExtendedResult {
    private final SslOptions sslOptions;

    StartTlsExtendedResult(final ResultCode resultCode, final SslOptions sslOptions) {
        super(resultCode);
        this.oid = StartTlsExtendedRequest.OID;
        this.sslOptions = sslOptions;
    }

    /** Returns the SSL options of the server's TLS layer. */
    public SslOptions getSslOptions() {
        return sslOptions;
    }
}
