package org.braledex.opendj.security;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

/** The TLS settings of a connection: an {@link SSLContext} and the engines made from it. */
public final class SslOptions {
    private final SSLContext sslContext;

    private SslOptions(final SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Creates TLS settings over a "TLS" {@link SSLContext} with the given key and trust managers.
     *
     * @param keyManager
     *            The key manager providing this side's certificate, or null for none.
     * @param trustManager
     *            The trust manager checking the peer's certificate, or null for the JDK's default.
     * @return The TLS settings.
     * @throws IllegalStateException
     *             If the TLS context cannot be created with these managers.
     */
    public static SslOptions newSslOptions(final KeyManager keyManager, final TrustManager trustManager) {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManager != null ? new KeyManager[] { keyManager } : null,
                    trustManager != null ? new TrustManager[] { trustManager } : null, null);
            return new SslOptions(sslContext);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the TLS context", e);
        }
    }

    /**
     * Creates an engine for the client side of a connection.
     *
     * @param options
     *            The TLS settings.
     * @param host
     *            The server's host name.
     * @param port
     *            The server's port.
     * @return An engine in client mode.
     */
    public static SSLEngine newClientSslEngine(final SslOptions options, final String host, final int port) {
        final SSLEngine engine = options.sslContext.createSSLEngine(host, port);
        engine.setUseClientMode(true);
        return engine;
    }

    /**
     * Creates an engine for the server side of a connection.
     *
     * @param options
     *            The TLS settings.
     * @return An engine in server mode.
     */
    public static SSLEngine newServerSslEngine(final SslOptions options) {
        final SSLEngine engine = options.sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }
}
