/*
 * Tests socket transports at the message level. It uses the in-memory transport for a refused
 * connection, two-way delivery and remote close. It also tests the PROXY protocol wrapper, which
 * reads a header from the first bytes of an accepted socket. pair builds a connected client and
 * its accepted server socket. acceptProxied writes packets from the client and wraps the server
 * side. This lets tests check the decoded header, the addresses it puts on the socket and the data
 * that follows it.
 */
package org.braledex.opendj.io.rx;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.util.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class RxTransportsTest {
    /**
     * Port 0 lets the listener choose a free port, which pair reads back from getSocketAddress.
     */
    private static final InetSocketAddress ANY = new InetSocketAddress("127.0.0.1", 0);

    private static <T> T get(final Single<T> single) {
        return single.timeout(5, SECONDS).blockingGet();
    }

    private static Throwable error(final Completable completable) {
        // materialize turns the outcome into a Notification, so an error is returned rather than
        // thrown; getError is null if the completable completed.
        return completable.materialize().timeout(5, SECONDS).blockingGet().getError();
    }

    /** Returns a connected client socket and its accepted server socket. */
    @SuppressWarnings("unchecked")
    private static <M> RxSocket<M>[] pair(final RxTransport<M, RxSocket<M>> transport) throws IOException {
        // Generic array creation is unchecked, hence the suppression; index 0 of the result is the
        // client and index 1 the accepted server socket.
        final RxServerSocket<M, RxSocket<M>> server = transport.listen(ANY, Options.defaultOptions());
        final InetSocketAddress address = server.getSocketAddress();
        final RxSocket<M> client = get(transport.connect(address.getHostString(), address.getPort(), null));
        return new RxSocket[] { client, get(server.accept()) };
    }

    @Test
    void memoryTransportPassesMessagesAndReportsRemoteClose() throws Exception {
        final MemoryRxTransport<String> transport = new MemoryRxTransport<>();
        // Nothing listens on this new transport, so connecting fails with ConnectException,
        // delivered as the Single's error.
        assertInstanceOf(ConnectException.class, error(transport.connect("127.0.0.1", 389, null).ignoreElement()));

        final RxSocket<String>[] sockets = pair(transport);
        sockets[0].write("hello").blockingAwait();
        assertEquals("hello", get(sockets[1].read(null)));
        sockets[1].write("world").blockingAwait();
        assertEquals("world", get(sockets[0].read(null)));

        sockets[0].close();
        // The other end's read fails with the shared REMOTE_CLOSE instance, checked by identity.
        assertSame(RxSocket.REMOTE_CLOSE, error(sockets[1].read(null).ignoreElement()));
    }

    private static RxSocket<ByteBuffer> acceptProxied(final ByteBuffer... packets) throws IOException {
        final RxSocket<ByteBuffer>[] sockets = pair(RxIo.memoryByteBufferTransport(null));
        // Each packet is a separate write, so a header can reach the server split over several
        // reads.
        for (final ByteBuffer packet : packets) {
            sockets[0].write(packet).blockingAwait();
        }
        // Returns whatever acceptProxyProtocolSocket yields: a ProxyProtocolRxSocket for a good
        // header, a FailedRxSocket for a bad one.
        return get(ProxyProtocolRxSocket.acceptProxyProtocolSocket(sockets[1]));
    }

    private static String readAscii(final RxSocket<ByteBuffer> socket) {
        // The supplier gives an 8-byte buffer, enough for the three data bytes each test expects;
        // flip makes the filled part readable before decoding.
        return US_ASCII.decode(get(socket.read(() -> ByteBuffer.allocate(8))).flip()).toString();
    }

    private static ByteBuffer ascii(final String s) {
        return US_ASCII.encode(s);
    }

    @Test
    void proxyProtocolV2WithSslCipherRoundTrips() throws Exception {
        final InetSocketAddress source = new InetSocketAddress("192.0.2.1", 40000);
        final InetSocketAddress destination = new InetSocketAddress("198.51.100.2", 636);
        final ByteBuffer header = new ProxyProtocolHeader(source, destination, "TLS_AES_256_GCM_SHA384").encode();
        // The header and three data bytes share one packet, so the socket must keep the bytes
        // after the header for the first read.
        final ByteBuffer headerAndData = ByteBuffer.allocate(header.remaining() + 3).put(header).put(ascii("abc"));

        final ProxyProtocolRxSocket socket = (ProxyProtocolRxSocket) acceptProxied(headerAndData.flip());
        final ProxyProtocolHeader decoded = socket.getProxyProtocolHeader();
        assertTrue(decoded.isSsl());
        assertEquals("TLS_AES_256_GCM_SHA384", decoded.getSslCipher());
        // The header's source and destination stand in for the socket's remote and local
        // addresses.
        assertEquals(source, socket.getRemoteAddress());
        assertEquals(destination, socket.getLocalAddress());
        assertEquals("abc", readAscii(socket));
    }

    @Test
    void proxyProtocolV1TextIsDecodedAcrossReads() throws Exception {
        final ProxyProtocolRxSocket socket = (ProxyProtocolRxSocket) acceptProxied(
                ascii("PROXY TCP6 2001:db8::1 "), ascii("2001:db8::2 5555 389\r\nxyz"));
        final ProxyProtocolHeader decoded = socket.getProxyProtocolHeader();
        assertEquals(new InetSocketAddress("2001:db8::1", 5555), decoded.getSourceAddress());
        assertEquals(new InetSocketAddress("2001:db8::2", 389), decoded.getDestinationAddress());
        assertFalse(decoded.isSsl());
        assertNull(decoded.getSslCipher());
        assertEquals("xyz", readAscii(socket));
    }

    @Test
    void malformedProxyProtocolHeaderGivesFailedSocket() throws Exception {
        // oops stands where the source port belongs, making the header invalid; accepting still
        // succeeds, with a failed socket.
        final RxSocket<ByteBuffer> socket = acceptProxied(ascii("PROXY TCP4 1.2.3.4 oops\r\n"));
        assertInstanceOf(FailedRxSocket.class, socket);
        final Throwable error = error(socket.read(() -> ByteBuffer.allocate(8)).ignoreElement());
        assertInstanceOf(IOException.class, error);
        // write fails with the very same exception object that read reported.
        assertSame(error, error(socket.write(ascii("x"))));
    }
}
