package org.braledex.opendj.ldap.messages;

import java.io.IOException;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.braledex.opendj.ldap.Dn;

/**
 * A bind request: simple (a name and a password) or SASL (a mechanism and credentials). A SASL
 * bind request built on the client side also holds the {@link SaslClient} running the exchange.
 */
public final class BindRequest extends AbstractRequest<BindRequest> {
    /** The authentication type of simple binds. */
    public static final byte AUTHENTICATION_TYPE_SIMPLE = (byte) 0x80;
    /** The authentication type of SASL binds. */
    public static final byte AUTHENTICATION_TYPE_SASL = (byte) 0xA3;

    private final int version;
    private final Dn name;
    private final byte authenticationType;
    private final String saslMechanism;
    private final byte[] authenticationValue;
    private final SaslClient saslClient;

    BindRequest(final int version, final Dn name, final byte authenticationType, final String saslMechanism,
            final byte[] authenticationValue, final SaslClient saslClient) {
        this.version = version;
        this.name = name;
        this.authenticationType = authenticationType;
        this.saslMechanism = saslMechanism;
        this.authenticationValue = authenticationValue;
        this.saslClient = saslClient;
    }

    /** Returns the LDAP protocol version (3, or 2 for LDAPv2 clients). */
    public int getVersion() {
        return version;
    }

    /** Returns the name to bind as (empty for anonymous and SASL binds). */
    public Dn getName() {
        return name;
    }

    /** Returns the authentication type: {@code (byte) 0x80} simple, {@code (byte) 0xA3} SASL. */
    public byte getAuthenticationType() {
        return authenticationType;
    }

    /** Returns the password of a simple bind, or the SASL credentials (null if there are none). */
    public byte[] getAuthenticationValue() {
        return authenticationValue;
    }

    /** Returns the SASL mechanism, or {@code null} for a simple bind. */
    public String getSaslMechanism() {
        return saslMechanism;
    }

    /** Returns whether this is a SASL bind. */
    public boolean isSaslBindRequest() {
        return authenticationType == AUTHENTICATION_TYPE_SASL;
    }

    /** Returns the SASL client of a client-side SASL bind, or {@code null}. */
    public SaslClient getSaslClient() {
        return saslClient;
    }

    /**
     * Evaluates a challenge of the server with the SASL client.
     *
     * @return {@code null} if the client was already complete or produced no response, else the
     *         next bind request of the exchange, carrying the response
     * @throws IOException if the SASL client fails
     */
    public BindRequest evaluateSaslChallenge(final byte[] challenge) throws IOException {
        if (saslClient == null || saslClient.isComplete()) {
            return null;
        }
        final byte[] response = saslClient.evaluateChallenge(challenge);
        return response == null ? null
                : new BindRequest(version, name, authenticationType, saslMechanism, response, saslClient);
    }

    /** Returns whether the SASL exchange is complete and negotiated the quality of protection auth-int or auth-conf. */
    public boolean hasNegotiatedSaslQop() {
        if (saslClient == null || !saslClient.isComplete()) {
            return false;
        }
        final Object qop = saslClient.getNegotiatedProperty(Sasl.QOP);
        return "auth-int".equalsIgnoreCase((String) qop) || "auth-conf".equalsIgnoreCase((String) qop);
    }

    @Override
    public RequestType getType() {
        return RequestType.BIND;
    }
}
