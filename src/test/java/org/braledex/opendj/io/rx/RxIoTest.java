/*
 * Tests the RxIo transports. One test runs an LDAP bind over TLS on an in-memory byte transport
 * with a freshly made self-signed certificate. Parameterised tests check the write timeout on the
 * synchronous and asynchronous TCP transports against a loopback peer that starts reading late. A
 * last test checks the RxJava handler for signals that arrive after a stream has finished. The tcp
 * field holds the transport a timeout test creates, so tearDown closes it even when the test
 * fails.
 */
package org.braledex.opendj.io.rx;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.LdapClients.SSL_OPTIONS;
import static org.braledex.opendj.ldap.LdapClients.WRITE_TIMEOUT;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.cert.Certificate;
import java.time.Instant;

import javax.net.ssl.KeyManagerFactory;

import org.braledex.opendj.io.*;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.*;
import org.braledex.opendj.security.*;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Timeout(20)
class RxIoTest {
    /** More than loopback socket buffers hold while the peer does not read. */
    private static final int BIG = 16 << 20;
    private RxTransport<ByteBuffer, RxSocket<ByteBuffer>> tcp;

    @AfterEach
    void tearDown() {
        if (tcp != null) {
            tcp.close();
        }
    }

    /**
     * Blocks for the value but gives up after five seconds, so a stalled connect or read fails
     * with an error instead of waiting for the class timeout.
     */
    private static <T> T get(final Single<T> single) {
        return single.timeout(5, SECONDS).blockingGet();
    }

    @Test
    void ldapSocketsTalkOverSslOverMemoryBytes() throws Exception {
        final KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // The certificate is signed with its own key and names cn=localhost as both issuer and
        // subject, so it is self-signed; validity starts a minute in the past so it is already
        // valid during the handshake.
        final Certificate cert = new X509CertificateBuilder()
                .signature(Signature.getInstance("SHA256withECDSA"), "1.2.840.10045.4.3.2", pair.getPrivate())
                .validity(Instant.now().minusSeconds(60), Instant.now().plusSeconds(3600)).publicKey(pair.getPublic())
                .issuerDn(Dn.valueOf("cn=localhost")).subjectDn(Dn.valueOf("cn=localhost"))
                .serialNumber(BigInteger.ONE).build();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before use; null stream and password give an empty in-memory
        // store.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", pair.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "pw".toCharArray());
        // The server side supplies the key manager; the client has no key manager and trusts every
        // certificate, so the self-signed one is accepted without a trust store.
        final Options server = Options.defaultOptions()
                .set(SSL_OPTIONS, SslOptions.newSslOptions(keys.getKeyManagers()[0], null));
        final Options client = Options.defaultOptions()
                .set(SSL_OPTIONS, SslOptions.newSslOptions(null, TrustManagers.trustAll()));

        // TLS layered over the in-memory ByteBuffer transport, so the given address is never bound
        // on a real network.
        final RxTransport<ByteBuffer, SslRxSocket> tls = RxIo.sslTransport(RxIo.memoryByteBufferTransport(null));
        final RxServerSocket<ByteBuffer, SslRxSocket> listener =
                tls.listen(new InetSocketAddress("127.0.0.1", 0), server);
        // test() subscribes to accept now, so the server is already waiting when the client
        // connects below.
        final TestObserver<SslRxSocket> accepted = listener.accept().test();
        final LdapSocket ldapClient = RxIo.ldapClientSocket(
                get(tls.connect("127.0.0.1", listener.getSocketAddress().getPort(), client)), client);
        final LdapSocket ldapServer = RxIo.ldapServerSocket(accepted.awaitDone(5, SECONDS).values().get(0), server);

        // Id 7 is checked on the response, showing newResponseMessage carries the request's id
        // across.
        ldapClient.write(LdapMessage.newRequestMessage(7, Requests.newSimpleBindRequest("cn=u", "pw".toCharArray())))
                  .blockingAwait(5, SECONDS);
        final LdapMessage request = get(ldapServer.read(null));
        assertEquals(Dn.valueOf("cn=u"), ((BindRequest) request.getProtocolOp()).getName());
        ldapServer.write(request.newResponseMessage(Responses.newBindResult(ResultCode.SUCCESS)))
                  .blockingAwait(5, SECONDS);
        final LdapMessage response = get(ldapClient.read(null));
        assertEquals(7, response.getMessageId());
        assertEquals(ResultCode.SUCCESS, ((BindResult) response.getProtocolOp()).getResultCode());
        assertNotNull(ldapServer.getSslSession());
    }

    /** Writes BIG bytes to a peer that reads after 500 ms; returns what it got before the end (up to BIG). */
    private int writeToLateReader(final String transport, final Duration timeout, final TestObserver<Void> write)
            throws Exception {
        // Backlog 1 on loopback; the socket is accepted after the connect, and nothing reads from
        // it until 500 ms after the write starts.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Options options = Options.defaultOptions().set(WRITE_TIMEOUT, timeout);
            // Stored in the field so tearDown closes it.
            tcp = "SyncRx".equals(transport) ? RxIo.syncTcpTransport(options) : RxIo.asyncTcpTransport(options);
            final RxSocket<ByteBuffer> socket = get(tcp.connect("127.0.0.1", peer.getLocalPort(), options));
            try (Socket accepted = peer.accept()) {
                // The BIG write runs on the io scheduler so this thread can go on to sleep and
                // then read; the peer's socket buffers fill long before BIG bytes are sent.
                socket.write(ByteBuffer.allocate(BIG)).subscribeOn(Schedulers.io()).subscribe(write);
                Thread.sleep(500);
                accepted.setSoTimeout(5000);
                // readNBytes stops at end of stream, so a socket closed by the write timeout
                // yields fewer than BIG bytes; the five-second read timeout turns a stall into an
                // exception.
                return accepted.getInputStream().readNBytes(BIG).length;
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "SyncRx", "AsyncRx" })
    void writeTimeoutClosesTheSocketOfAPeerThatStopsReading(final String transport) throws Exception {
        final TestObserver<Void> write = new TestObserver<>();
        // 200 ms is shorter than the peer's 500 ms delay, so the write must time out, close the
        // socket and leave the peer short of BIG bytes.
        assertTrue(writeToLateReader(transport, Duration.duration(200, MILLISECONDS), write) < BIG);
        write.awaitDone(5, SECONDS).assertError(RxIo.WRITE_TIMEOUT_ERROR);
    }

    @ParameterizedTest
    @ValueSource(strings = { "SyncRx", "AsyncRx" })
    void withoutWriteTimeoutASlowReaderKeepsTheSocket(final String transport) throws Exception {
        final TestObserver<Void> write = new TestObserver<>();
        // An unlimited duration turns the timeout off, so every byte arrives once the peer reads
        // and the write completes.
        assertEquals(BIG, writeToLateReader(transport, Duration.duration("unlimited"), write));
        write.awaitDone(5, SECONDS).assertComplete();
    }

    @Test
    void undeliverableIoErrorsAreTracedAndOthersLoggedAsErrors() {
        // The error handler and System.err are process-wide, so both are saved here and restored
        // in finally.
        final Consumer<? super Throwable> previous = RxJavaPlugins.getErrorHandler();
        final PrintStream stderr = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        RxJavaPlugins.setErrorHandler(RxIo::handleUndeliverableRxErrors);
        try {
            System.setErr(new PrintStream(log, true));
            // A Single's second signal is undeliverable.
            Single.create(e -> { e.onSuccess(1); e.onError(new IOException("network")); }).subscribe();
            assertFalse(log.toString().contains("ERROR"), log::toString);
            // A non-I/O exception must be logged at ERROR level together with its message.
            Single.create(e -> { e.onSuccess(1); e.onError(new IllegalStateException("a bug")); }).subscribe();
            assertTrue(log.toString().contains("ERROR") && log.toString().contains("a bug"), log::toString);
        } finally {
            System.setErr(stderr);
            RxJavaPlugins.setErrorHandler(previous);
        }
    }
}
