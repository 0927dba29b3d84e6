package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxSocket;

/**
 * A socket whose peer sent a PROXY protocol header first. Its addresses are those of the header,
 * and its reads return the bytes which followed the header, then what the socket reads.
 */
public final class ProxyProtocolRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {
    /** Initial size of the buffer which receives the header: a v1 header always fits. */
    private static final int HEADER_BUFFER_SIZE = 256;

    private final ProxyProtocolHeader proxyProtocolHeader;
    /** Bytes read after the header, not yet returned (read mode), or null once returned. */
    private ByteBuffer remainingBytes;

    private ProxyProtocolRxSocket(final RxSocket<ByteBuffer> socket, final ProxyProtocolHeader proxyProtocolHeader,
            final ByteBuffer remainingBytes) {
        super(socket);
        this.proxyProtocolHeader = proxyProtocolHeader;
        this.remainingBytes = remainingBytes.hasRemaining() ? remainingBytes : null;
    }

    /**
     * Reads a PROXY protocol header from the socket.
     *
     * @param socket
     *            The accepted socket.
     * @return A single emitting a {@link ProxyProtocolRxSocket} once a whole header is read, or a
     *         {@link FailedRxSocket} with the error when the header is malformed or the read fails.
     */
    public static Single<? extends RxSocket<ByteBuffer>> acceptProxyProtocolSocket(final RxSocket<ByteBuffer> socket) {
        final ByteBuffer[] buffer = { ByteBuffer.allocate(HEADER_BUFFER_SIZE) };
        return socket.read(() -> buffer[0] = RxIo.growHeapByteBufferIfNeeded(buffer[0], 1))
                     .mapOptional(packet -> {
                         buffer[0] = packet;
                         final ByteBuffer readable = packet.duplicate().flip();
                         final ProxyProtocolHeader header = ProxyProtocolHeader.decode(readable);
                         return header != null
                                 ? Optional.<RxSocket<ByteBuffer>>of(new ProxyProtocolRxSocket(socket, header, readable))
                                 : Optional.<RxSocket<ByteBuffer>>empty();
                     })
                     .repeat()
                     .firstOrError()
                     .onErrorReturn(e -> new FailedRxSocket<>(socket, e));
    }

    /**
     * Returns the PROXY protocol header read from the socket.
     *
     * @return The PROXY protocol header.
     */
    public ProxyProtocolHeader getProxyProtocolHeader() {
        return proxyProtocolHeader;
    }

    @Override
    public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
        return Single.defer(() -> {
            final ByteBuffer bytes = remainingBytes;
            if (bytes == null) {
                return socket.read(bufferSupplier);
            }
            remainingBytes = null;
            // Like a socket read, the bytes end before the returned buffer's position.
            final ByteBuffer readBuffer = bufferSupplier != null ? bufferSupplier.get() : null;
            if (readBuffer == null) {
                return Single.just(ByteBuffer.allocate(bytes.remaining()).put(bytes));
            }
            return Single.just(RxIo.growHeapByteBufferIfNeeded(readBuffer, bytes.remaining()).put(bytes));
        });
    }

    @Override
    public Completable write(final ByteBuffer packet) {
        return socket.write(packet);
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        final InetSocketAddress destination = proxyProtocolHeader.getDestinationAddress();
        return destination != null ? destination : socket.getLocalAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        final InetSocketAddress source = proxyProtocolHeader.getSourceAddress();
        return source != null ? source : socket.getRemoteAddress();
    }

    @Override
    public String toString() {
        return "PROXY " + getRemoteAddress() + " [" + socket + "]";
    }
}
