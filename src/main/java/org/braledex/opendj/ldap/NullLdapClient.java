package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Single;

import org.braledex.i18n.LocalizableMessage;

/** An {@link LdapClient} whose connection attempts always fail. */
public final class NullLdapClient implements LdapClient {
    /** The shared instance. */
    public static final NullLdapClient INSTANCE =
            new NullLdapClient("NullLdapClient", LocalizableMessage.raw("No LDAP server is available"));

    private final String what;
    private final LocalizableMessage connectErrorMessage;

    /**
     * Creates a client whose connection attempts fail with the provided message.
     *
     * @param what The name of the client.
     * @param connectErrorMessage The message of the connection errors.
     */
    public NullLdapClient(final String what, final LocalizableMessage connectErrorMessage) {
        this.what = what;
        this.connectErrorMessage = connectErrorMessage;
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return Single.error(() -> LdapException.newLdapException(ResultCode.CLIENT_SIDE_CONNECT_ERROR,
                connectErrorMessage));
    }

    @Override
    public void close() {
        // Nothing to release.
    }

    @Override
    public String toString() {
        return what;
    }
}
