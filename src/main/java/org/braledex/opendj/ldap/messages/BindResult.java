package org.braledex.opendj.ldap.messages;

import javax.security.sasl.SaslServer;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ResultCode;

/**
 * The result of a bind request, with the server's SASL credentials. A server handler may attach
 * the {@link SaslServer} of a completed SASL bind to the final SUCCESS result; it is never sent.
 */
public final class BindResult extends AbstractResult<BindResult> {
    private ByteString serverSaslCredentials;
    private SaslServer saslServer;

    BindResult(final ResultCode resultCode) {
        super(resultCode);
    }

    /** Returns the server's SASL credentials, or {@code null}. */
    public ByteString getServerSaslCredentials() {
        return serverSaslCredentials;
    }

    /** Sets the server's SASL credentials. */
    public BindResult setServerSaslCredentials(final ByteString serverSaslCredentials) {
        this.serverSaslCredentials = serverSaslCredentials;
        return this;
    }

    /** Returns the SASL server of a completed SASL bind, or {@code null}. */
    public SaslServer getSaslServer() {
        return saslServer;
    }

    /** Attaches the SASL server of a completed SASL bind; it installs its security layer if one was negotiated. */
    public BindResult setSaslServer(final SaslServer saslServer) {
        this.saslServer = saslServer;
        return this;
    }
}
