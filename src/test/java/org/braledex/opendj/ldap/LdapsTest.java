/*
 * Tests TLS between an LdapServer and an LdapClient on the loopback address, once for each of the
 * Default and SyncRx transports. makeServerCertificate runs once for the class and builds a
 * self-signed RSA certificate. It puts the server's key material in serverSsl and, in trustServer,
 * a client trust manager checked against a key store that holds only that certificate. Each test
 * calls start, which makes the server store its session and answer with handle, and then builds a
 * client. handle reads that session and the mutable startTlsAnswer to decide what a StartTLS
 * request returns. tearDown closes socket, client and server in that order.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Flowable;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.braledex.opendj.ldap.messages.*;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.opendj.security.X509CertificateBuilder;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** LDAPS and StartTLS between an LdapServer and a client, over both TCP transports. */
@Timeout(20)
class LdapsTest {
    private static final String STARTTLS_OID = "1.3.6.1.4.1.1466.20037";
    private static SslOptions serverSsl;
    private static TrustManager trustServer;

    /**
     * Set by the server's session factory in start, so that handle and the assertions can reach
     * the server side of the connection. It is an AtomicReference because the server sets it and
     * the test thread reads it.
     */
    private final AtomicReference<LdapSession> session = new AtomicReference<>();
    /** The session's TLS session and strength when the StartTLS request reached the handler. */
    private final AtomicReference<Object[]> atStartTls = new AtomicReference<>();
    /**
     * handle returns this on each StartTLS request, and failedStartTlsLeavesTheConnectionInClear
     * replaces it; volatile because the test thread writes it. The initializer reads serverSsl, so
     * it relies on the BeforeAll method having run before any instance is created.
     */
    private volatile Flowable<Response> startTlsAnswer =
            Flowable.just(Responses.newStartTlsExtendedResult(SUCCESS, serverSsl));
    private LdapServer server;
    private LdapClient client;
    private LdapClientSocket socket;

    @BeforeAll
    static void makeServerCertificate() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();
        // A fresh 2048-bit RSA key signs a certificate for cn=localhost that names itself as
        // issuer. Validity starts 60 seconds back, so small clock differences do not make it not
        // yet valid, and lasts an hour, well past any single test.
        final Certificate cert = new X509CertificateBuilder()
                .signature(Signature.getInstance("SHA256withRSA"), "1.2.840.113549.1.1.11", keys.getPrivate())
                .validity(Instant.now().minusSeconds(60), Instant.now().plusSeconds(3600))
                .publicKey(keys.getPublic())
                .issuerDn(Dn.valueOf("cn=localhost"))
                .subjectDn(Dn.valueOf("cn=localhost"))
                .serialNumber(BigInteger.TEN)
                .build();
        // An in-memory PKCS12 store: load(null, null) creates it empty. The key entry's password
        // must match the one later given to KeyManagerFactory.init.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "pw".toCharArray());
        // The server gets the first key manager and no trust manager; clientSsl gives the client
        // the reverse.
        serverSsl = SslOptions.newSslOptions(kmf.getKeyManagers()[0], null);
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", cert);
        trustServer = TrustManagers.checkUsingKeyStore(trustStore);
    }

    /**
     * Answers every request the test server receives. A bind always succeeds; a search returns one
     * entry, cn=a with cn value a, followed by success. A StartTLS request records the session's
     * TLS state, then returns startTlsAnswer. Any other extended request gets PROTOCOL_ERROR, and
     * anything else gets no response.
     */
    private Flowable<Response> handle(final Integer id, final Request request) {
        switch (request.getType()) {
        case BIND:
            return Flowable.just(Responses.newBindResult(SUCCESS));
        case SEARCH:
            return Flowable.just(Responses.newSearchResultEntry("cn=a,dc=example,dc=com").addAttribute("cn", "a"),
                    Responses.newResult(SUCCESS));
        case EXTENDED:
            if (STARTTLS_OID.equals(((ExtendedRequest) request).getOid())) {
                final LdapSession s = session.get();
                // Captured before the answer is returned, so it shows the connection as it was
                // before TLS was set up.
                atStartTls.set(new Object[] { s.getSslSession(), s.getSecurityStrengthFactor() });
                return startTlsAnswer;
            }
            return Flowable.just(Responses.newResult(PROTOCOL_ERROR));
        default:
            return Flowable.empty();
        }
    }

    /** Starts a server (LDAPS when serverSslOptions is not null) and a client with the given options. */
    private void start(final String transport, final SslOptions serverSslOptions, final Options clientOptions)
            throws Exception {
        final Options serverOptions = Options.defaultOptions().set(LdapServer.TRANSPORT, transport)
                .set(LdapServer.SSL_OPTIONS, serverSslOptions);
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // through firstSocketAddress.
        server = new LdapServer(Set.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), s -> {
            session.set(s);
            return this::handle;
        }, serverOptions);
        final InetSocketAddress address = server.firstSocketAddress();
        // The client uses the same transport as the server, so each parameter value tests both
        // ends with one transport.
        client = LdapClients.newLdapClient(address.getHostString(), address.getPort(),
                clientOptions.set(LdapClients.TRANSPORT, transport));
    }

    private void connect() {
        // In the StartTLS test, the handler has already seen the StartTLS request by the time this
        // returns, as the assertion that follows reads atStartTls.
        socket = client.connect().timeout(5, SECONDS).blockingGet();
    }

    private static Options clientSsl(final TrustManager trustManager) {
        return Options.defaultOptions().set(LdapClients.SSL_OPTIONS, SslOptions.newSslOptions(null, trustManager));
    }

    @AfterEach
    void tearDown() {
        if (socket != null) {
            socket.close();
        }
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private void assertBindAndSearch() {
        // blockingSingle requires the bind to yield exactly one response. The search must yield
        // two: the entry and then the final result.
        assertEquals(SUCCESS, ((Result) socket.send(newSimpleBindRequest("cn=u", "pw".toCharArray()))
                .timeout(5, SECONDS).blockingSingle()).getResultCode());
        final List<Response> responses = socket.send(newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE))
                .timeout(5, SECONDS).toList().blockingGet();
        assertEquals(2, responses.size());
        assertEquals("a", ((SearchResultEntry) responses.get(0)).getAttribute("cn").getValues().get(0).toString());
    }

    /** The session is over TLS, and its strength factor is the key size that its cipher suite names. */
    private void assertSessionOverTls() {
        final SSLSession ssl = session.get().getSslSession();
        assertNotNull(ssl);
        final String cipher = ssl.getCipherSuite();
        // A suite name containing _AES_128_ must give 128, and any other suite 256. For example,
        // TLS_AES_128_GCM_SHA256 gives 128 and TLS_AES_256_GCM_SHA384 gives 256. The suite name
        // serves as the failure message.
        assertEquals(cipher.contains("_AES_128_") ? 128 : 256, session.get().getSecurityStrengthFactor(), cipher);
    }

    @ParameterizedTest
    @ValueSource(strings = { "Default", "SyncRx" })
    void bindAndSearchOverLdaps(final String transport) throws Exception {
        start(transport, serverSsl, clientSsl(trustServer));
        connect();
        assertBindAndSearch();
        assertSessionOverTls();
    }

    @ParameterizedTest
    @ValueSource(strings = { "Default", "SyncRx" })
    void startTlsUpgradesAClearConnection(final String transport) throws Exception {
        start(transport, null, clientSsl(trustServer).set(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS, true));
        connect();
        // The StartTLS request arrived on the clear connection: no TLS session, and a strength
        // factor of 0.
        assertArrayEquals(new Object[] { null, 0 }, atStartTls.get());
        assertBindAndSearch();
        assertSessionOverTls();
    }

    @ParameterizedTest
    @ValueSource(strings = { "Default", "SyncRx" })
    void clientDistrustingTheServerFailsToConnect(final String transport) throws Exception {
        start(transport, serverSsl, clientSsl(TrustManagers.distrustAll()));
        // The trust manager rejects the server's certificate, so connect must fail with an
        // LdapException within five seconds.
        client.connect().test().awaitDone(5, SECONDS).assertError(LdapException.class);
        // Called directly so the first server and client are closed before start replaces them;
        // the AfterEach call then closes the second pair. socket is still null, since connect was
        // never called.
        tearDown();
        // The same through StartTLS.
        start(transport, null, clientSsl(TrustManagers.distrustAll())
                .set(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS, true));
        client.connect().test().awaitDone(5, SECONDS).assertError(LdapException.class);
    }

    @ParameterizedTest
    @ValueSource(strings = { "Default", "SyncRx" })
    void failedStartTlsLeavesTheConnectionInClear(final String transport) throws Exception {
        // Holds the default successful answer so it can be restored after the failures.
        final Flowable<Response> success = startTlsAnswer;
        // The client has no SSL options, so it connects in the clear. StartTLS is then sent as an
        // explicit request carrying its own SslOptions.
        start(transport, null, Options.defaultOptions());
        connect();
        final SslOptions clientSslOptions = SslOptions.newSslOptions(null, trustServer);
        // The handler fails StartTLS with a result, then with an error (the server sends its result).
        final List<Flowable<Response>> failures = List.of(
                Flowable.just(Responses.newStartTlsExtendedResult(UNAVAILABLE, null)),
                Flowable.error(LdapException.newLdapException(UNAVAILABLE, "no")));
        for (final Flowable<Response> failure : failures) {
            startTlsAnswer = failure;
            socket.send(newStartTlsExtendedRequest(clientSslOptions)).test().awaitDone(5, SECONDS)
                    .assertError(e -> ((LdapException) e).getResultCode() == UNAVAILABLE);
            assertBindAndSearch();
            // After each failure, bind and search still work over the same connection, and the
            // server session still has no TLS session.
            assertNull(session.get().getSslSession());
        }
        // A later StartTLS on the same connection succeeds.
        startTlsAnswer = success;
        // The same connection accepts a third StartTLS, which now succeeds and turns on TLS for
        // the bind and search that follow.
        socket.send(newStartTlsExtendedRequest(clientSslOptions)).test().awaitDone(5, SECONDS).assertComplete();
        assertBindAndSearch();
        assertSessionOverTls();
    }
}
