package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;

/** A factory of {@link LdapClientSocket}s: each {@link #connect()} yields a connected socket. */
public interface LdapClient extends Closeable {

    /**
     * Returns a single which, once subscribed, emits a connected socket.
     *
     * @return The single emitting a connected socket.
     */
    Single<LdapClientSocket> connect();

    /** Releases the resources held by this client. */
    @Override
    void close();
}
