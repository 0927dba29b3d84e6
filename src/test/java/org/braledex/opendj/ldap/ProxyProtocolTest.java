/*
 * Runs an LdapServer with PROXY protocol enabled and connects LdapClients that send a header. The
 * tests check that the header's addresses and cipher, not the socket's, show up in the
 * LdapSession. The server handler stores each new session in a shared reference for the tests to
 * inspect. Every server, client and socket opened is recorded and closed after each test. Refusal
 * is tested with a header source the validator rejects, a malformed header, and a proxying peer
 * outside the allowed masks.
 */
package org.braledex.opendj.ldap;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.ResultCode.SUCCESS;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Flowable;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;

import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.opendj.security.X509CertificateBuilder;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Timeout(20)
class ProxyProtocolTest {
    private static final InetSocketAddress SOURCE = new InetSocketAddress("192.0.2.7", 4444);
    private static final InetSocketAddress REJECTED = new InetSocketAddress("192.0.2.66", 4444);
    private static final InetSocketAddress DESTINATION = new InetSocketAddress("198.51.100.1", 389);
    /** An anonymous simple bind, message id 1. */
    private static final byte[] BIND = { 0x30, 0x0C, 0x02, 0x01, 0x01, 0x60, 0x07, 0x02, 0x01, 0x03, 0x04, 0x00,
        (byte) 0x80, 0x00 };
    /**
     * Holds the most recent session the server created; tests read it only after a request has
     * completed.
     */
    private final AtomicReference<LdapSession> session = new AtomicReference<>();
    private final List<AutoCloseable> opened = new ArrayList<>();
    /**
     * Only loopback peers may send a header, and every connection here comes from loopback. The
     * validator compares the session's remote address, which is the header's source, so REJECTED
     * is refused even though the real peer is loopback.
     */
    private final Options serverOptions = Options.defaultOptions()
            .set(LdapServer.PROXY_PROTOCOL_SERVER_ENABLED, true)
            .set(LdapServer.PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS, Set.of(AddressMask.valueOf("127.0.0.0/8")))
            .set(LdapServer.ACCEPTED_CLIENT_VALIDATOR, s -> {
                if (REJECTED.equals(s.getRemoteAddress())) {
                    throw new IOException("rejected");
                }
            });
    private LdapServer server;

    @AfterEach
    void tearDown() throws Exception {
        for (final AutoCloseable c : opened) {
            c.close();
        }
    }

    private void startServer() throws IOException {
        // Port 0 takes a free port, which is read back through firstSocketAddress. A bind gets a
        // BindResult and anything else gets a single plain Result, so a search answers with
        // exactly one message.
        server = new LdapServer(Set.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), s -> {
            session.set(s);
            return (id, request) -> Flowable.just(request instanceof BindRequest
                    ? Responses.newBindResult(SUCCESS) : Responses.newResult(SUCCESS));
        }, serverOptions);
        opened.add(server);
    }

    /**
     * The header option makes the client send the PROXY header on connect; the clear-text cases
     * pass null SslOptions.
     */
    private LdapClientSocket connect(final ProxyProtocolHeader header, final SslOptions ssl) {
        final InetSocketAddress address = server.firstSocketAddress();
        final LdapClient client = LdapClients.newLdapClient(address.getHostString(), address.getPort(),
                Options.defaultOptions().set(LdapClients.PROXY_PROTOCOL_HEADER_CLIENT, header)
                        .set(LdapClients.SSL_OPTIONS, ssl));
        opened.add(client);
        final LdapClientSocket socket = client.connect().timeout(5, SECONDS).blockingGet();
        opened.add(socket);
        return socket;
    }

    private static void assertBindAndSearchWork(final LdapClientSocket socket) {
        assertEquals(SUCCESS, ((Result) socket.send(newSimpleBindRequest("cn=u", "pw".toCharArray()))
                .timeout(5, SECONDS).blockingLast()).getResultCode());
        // count() confirms that the search yields exactly one response, the handler's SUCCESS
        // result.
        assertEquals(1, socket.send(newSearchRequest("", SearchScope.BASE_OBJECT)).timeout(5, SECONDS).count()
                .blockingGet());
    }

    private static void assertRefused(final LdapClientSocket socket) {
        // The refused connection is closed, so the pending search fails with an LdapException
        // wrapped in the RuntimeException from blockingLast, and the socket reports itself
        // invalid.
        assertInstanceOf(LdapException.class, assertThrows(RuntimeException.class,
                () -> socket.send(newSearchRequest("", SearchScope.BASE_OBJECT)).timeout(5, SECONDS).blockingLast())
                .getCause());
        assertFalse(socket.isValid());
    }

    /** Sends the header then the bytes over a plain socket; returns the answer (up to 14 bytes). */
    private byte[] sendRaw(final String header, final byte[] bytes) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.firstSocketAddress().getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(header.getBytes(US_ASCII));
            socket.getOutputStream().write(bytes);
            // readNBytes returns early at end of stream, so an empty array means the server closed
            // without replying. The 5-second read timeout bounds a silent server.
            return socket.getInputStream().readNBytes(14);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void allowedClientsHeaderReachesTheSession(final boolean ldaps) throws Exception {
        // The TLS options must be set before startServer so the listener is built with them; JUnit
        // creates a new instance per test, so the change does not carry over.
        if (ldaps) {
            serverOptions.set(LdapClients.SSL_OPTIONS, serverSsl());
        }
        startServer();
        // In clear the header's cipher gives the strength; over LDAPS (no cipher) the TLS session does.
        final ProxyProtocolHeader header =
                new ProxyProtocolHeader(SOURCE, DESTINATION, ldaps ? null : "TLS_RSA_WITH_3DES_EDE_CBC_SHA");
        assertBindAndSearchWork(connect(header, ldaps ? SslOptions.newSslOptions(null, TrustManagers.trustAll()) : null));
        final LdapSession s = session.get();
        assertEquals(SOURCE, s.getRemoteAddress());
        assertEquals(DESTINATION, s.getLocalAddress());
        // The session keeps the received header, compared here through toString.
        assertEquals(header.toString(), s.getProxyProtocolHeader().toString());
        assertEquals(ldaps, s.getSslSession() != null);
        if (ldaps) {
            assertTrue(s.getSecurityStrengthFactor() >= 128, "ssf " + s.getSecurityStrengthFactor());
        } else {
            assertEquals(112, s.getSecurityStrengthFactor());
        }
    }

    @Test
    void refusedClientsAreClosedWhileTheServerKeepsAccepting() throws Exception {
        startServer();
        final ProxyProtocolHeader header = new ProxyProtocolHeader(SOURCE, DESTINATION, null);
        // A validator which throws refuses the client.
        assertRefused(connect(new ProxyProtocolHeader(REJECTED, DESTINATION, null), null));
        // A malformed header: the server closes the connection without answering.
        assertEquals(0, sendRaw("PROXY TCP4 192.0.2.7 oops\r\n", new byte[0]).length);
        // A v1 text header is accepted.
        assertEquals(0x61, sendRaw("PROXY TCP4 192.0.2.7 198.51.100.1 4444 389\r\n", BIND)[5]);
        // The answer's byte at index 5 is 0x61, the tag RequestsTest pairs with a bind response,
        // so the bind sent after the text header was answered and its session carries the header's
        // source.
        assertEquals(SOURCE, session.get().getRemoteAddress());
        // A client outside the allowed masks.
        server.setOptions(Options.copyOf(serverOptions)
                .set(LdapServer.PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS, Set.of(AddressMask.valueOf("10.0.0.0/8"))));
        assertRefused(connect(header, null));
        server.setOptions(serverOptions);
        // Restoring the original options lets the same running server accept proxied clients again
        // without a restart.
        assertBindAndSearchWork(connect(header, null));
    }

    private static SslOptions serverSsl() throws Exception {
        // Builds a self-signed EC certificate for cn=localhost and stores it with its key in an
        // empty in-memory PKCS12 store. It returns the first key manager with no trust manager;
        // the client side trusts all certificates instead. The validity starts a minute in the
        // past so the certificate is already valid when the handshake runs.
        final KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        final Certificate cert = new X509CertificateBuilder()
                .signature(Signature.getInstance("SHA256withECDSA"), "1.2.840.10045.4.3.2", keys.getPrivate())
                .validity(Instant.now().minusSeconds(60), Instant.now().plusSeconds(3600))
                .publicKey(keys.getPublic()).issuerDn(Dn.valueOf("cn=localhost")).subjectDn(Dn.valueOf("cn=localhost"))
                .serialNumber(BigInteger.ONE).build();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore, which setKeyEntry requires.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "pw".toCharArray());
        return SslOptions.newSslOptions(kmf.getKeyManagers()[0], null);
    }
}
