package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.io.RxSocket;

/**
 * Implementation of SASL data protection in terms of {@link ByteBuffer}s acting as a middleware
 * between the application and a network connection. The format of the data on the wire is a length
 * followed by data.
 */
public final class SaslRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {

    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

    /**
     * The maximum SASL buffer size. This will be used if the SASL mechanism does not specify
     * {@code javax.security.sasl.maxbuffer} or reports a value larger than this. Similarly, it will
     * be used as the initial read buffer size.
     */
    private static final int SASL_DEFAULT_BUFFER_SIZE = 65 * 1024;
    private final Impl impl;
    private final int maxBuffer;
    private final int maxRawSendSize;
    /**
     * Writes are serialized through this queue, which calls writePackets to drain submitted
     * packets.
     */
    private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
    private final WriteCompletableObserver writeCompletableObserver = new WriteCompletableObserver();
    private ByteBuffer inboundWrapped;
    private byte[] outboundUnwrapped;
    private ByteBuffer outboundWrapped;

    SaslRxSocket(final RxSocket<ByteBuffer> socket, final SaslClient saslClient) {
        this(socket, new ClientImpl(saslClient));
    }

    SaslRxSocket(final RxSocket<ByteBuffer> socket, final SaslServer saslServer) {
        this(socket, new ServerImpl(saslServer));
    }

    private SaslRxSocket(final RxSocket<ByteBuffer> socket, final Impl impl) {
        super(socket);
        this.impl = impl;
        // Both limits are read from the negotiated properties at construction, so negotiation must
        // be complete before this socket is built. A missing or non-numeric value gives 66560, and
        // larger values are capped to it.
        maxBuffer = getPropertyAsInt(Sasl.MAX_BUFFER);
        maxRawSendSize = getPropertyAsInt(Sasl.RAW_SEND_SIZE);
        // The inbound buffer must be heap-backed because unwrapping reads its backing array
        // directly. It holds a whole frame: the 4-byte length and up to maxBuffer bytes.
        inboundWrapped = ByteBuffer.allocate(maxBuffer + 4);
        outboundWrapped = RxIo.allocateDirectByteBuffer(maxRawSendSize);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null value, so an unset property also
     * falls back to the default.
     */
    private int getPropertyAsInt(final String propertyName) {
        final String propertyValue = (String) getNegotiatedProperty(propertyName);
        try {
            return Math.min(SASL_DEFAULT_BUFFER_SIZE, Integer.parseInt(propertyValue));
        } catch (final NumberFormatException e) {
            return SASL_DEFAULT_BUFFER_SIZE;
        }
    }

    /**
     * Returns the named property negotiated by the underlying SASL client or server.
     *
     * @param property
     *            The name of the property.
     * @return The value of the negotiated property, or {@code null} if it has not been negotiated.
     */
    public Object getNegotiatedProperty(final String property) {
        return impl.getNegotiatedProperty(property);
    }

    @Override
    public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
        // The supplier is passed rather than the field's current value, so each downstream read
        // sees the latest inbound buffer.
        return RxIo.singleRead(
                () -> tryUnwrapPacket(bufferSupplier),
                socket.read(this::getInboundWrapped),
                p -> tryRead(bufferSupplier, p));
    }

    /**
     * Since the inbound wrapped buffer can be superceded within the "read packet" current phase,
     * we need a way to retrieve the temporary "incoming" buffer.
     */
    private ByteBuffer getInboundWrapped() {
        return inboundWrapped;
    }

    private Optional<ByteBuffer> tryRead(final Supplier<ByteBuffer> bufferSupplier, final ByteBuffer packet)
            throws SaslException {
        // If the packet is reallocated, update the property for future reads.
        if (inboundWrapped != packet) {
            inboundWrapped = packet;
        }
        return Optional.ofNullable(tryUnwrapPacket(bufferSupplier));
    }

    /**
     * Note that the method unwraps and copies the data to the provided buffer, or creates a new
     * buffer if no read buffer is provided. The callee is responsible for invoking this method in
     * the correct sequence.
     */
    private ByteBuffer tryUnwrapPacket(final Supplier<ByteBuffer> bufferSupplier)
            throws SaslException {
        // Try to get a packet.
        inboundWrapped.flip();
        try {
            // Each frame starts with a 4-byte big-endian length. For example, bytes 00 00 01 00
            // announce 256 bytes of wrapped data.
            if (inboundWrapped.remaining() < 4) {
                return null;
            }
            final int length = inboundWrapped.getInt();
            // Frames longer than the negotiated maximum are rejected before any unwrapping.
            if (length > maxBuffer) {
                throw new SaslException("Received a SASL packet specifying a length "
                        + length + " which exceeds the negotiated limit of "
                        + maxBuffer);
            }

            // It's a requirement across implementations that the wrapped data buffer
            // implements hasArray().
            if (inboundWrapped.remaining() < length) {
                // Not whole yet: keep the length for the next attempt.
                inboundWrapped.position(inboundWrapped.position() - 4);
                return null;
            }
            // Uses the backing array directly, so the offset must include arrayOffset as well as
            // position.
            final byte[] unwrappedBytes =
                    impl.unwrap(inboundWrapped.array(), inboundWrapped.arrayOffset() + inboundWrapped.position(), length);
            // Consumes exactly one frame; any following frame stays in the buffer for the next
            // call.
            inboundWrapped.position(inboundWrapped.position() + length);

            ByteBuffer inboundUnwrapped = bufferSupplier.get();
            // Without a supplied buffer the unwrapped array is returned wrapped as is; otherwise
            // it is appended to the supplied buffer, which may be replaced by a grown one.
            if (inboundUnwrapped == null) {
                // Auto-allocated buffer doesn't encode any offset, and no need to grow.
                return ByteBuffer.wrap(unwrappedBytes);
            } else {
                inboundUnwrapped = RxIo.growHeapByteBufferIfNeeded(inboundUnwrapped, unwrappedBytes.length);
                return inboundUnwrapped.put(unwrappedBytes);
            }
        } finally {
            inboundWrapped.compact();
        }
    }

    @Override
    public Completable write(final ByteBuffer packet) {
        // Nothing is queued until subscription; each subscriber's packet is submitted to the
        // serialized write queue.
        return Completable.create(subscriber -> writeQueue.submit(packet, subscriber));
    }

    /**
     * Sends one wrapped chunk per call. It wraps at most maxRawSendSize bytes from the first
     * drained packet that still has data, then returns. The observer calls back here when that
     * write completes. Example: with a 66560 limit, a 150000-byte packet goes out as frames of
     * 66560, 66560 and 16880 bytes.
     */
    private void writePackets() {
        try {
            // Drain all packets to the output stream.
            final ByteBuffer[] drainedPackets = writeQueue.getDrainedPackets();
            final int drainedCount = writeQueue.getDrainedCount();
            for (int i = 0; i < drainedCount; i++) {
                if (drainedPackets[i].hasRemaining()) {
                    final byte[] wrappedBytes = wrap(drainedPackets[i]);
                    // Cleared before growing, so the growth step copies no stale bytes and sizes
                    // from position 0.
                    outboundWrapped.clear();
                    // The extra 4 bytes hold the length prefix.
                    outboundWrapped = RxIo.growDirectByteBufferIfNeeded(outboundWrapped, wrappedBytes.length + 4);
                    outboundWrapped.putInt(wrappedBytes.length).put(wrappedBytes).flip();
                    // Schedule write only after the previous write has completed.
                    socket.write(outboundWrapped).subscribe(writeCompletableObserver);
                    return;
                }
            }
            // Do not complete until all writes have finished...
            writeQueue.onComplete();
        } catch (final SaslException e) {
            // A wrapping failure fails the whole queue.
            writeQueue.tryOnError(e);
        }
    }

    private byte[] wrap(final ByteBuffer packet) throws SaslException {
        // Chunks are capped at the negotiated raw send size.
        final int length = Math.min(maxRawSendSize, packet.remaining());
        // Heap packets are wrapped straight from their array, with the position advanced past the
        // chunk. Other packets are copied into a reusable scratch array of maxRawSendSize bytes,
        // which always fits the chunk.
        if (packet.hasArray()) {
            final int offset = packet.arrayOffset() + packet.position();
            packet.position(packet.position() + length);
            return impl.wrap(packet.array(), offset, length);
        } else {
            if (outboundUnwrapped == null) {
                outboundUnwrapped = new byte[maxRawSendSize];
            }
            packet.get(outboundUnwrapped, 0, length);
            return impl.wrap(outboundUnwrapped, 0, length);
        }
    }

    /** Writes whatever data has been buffered and notifies the write queue of progress. */
    private final class WriteCompletableObserver implements CompletableObserver {
        @Override
        public void onSubscribe(final Disposable d) {
        }

        @Override
        public void onComplete() {
            // Chunk all the pending writes.
            writePackets();
        }

        @Override
        public void onError(final Throwable t) {
            // A failed downstream write fails the queue; no further chunks are sent.
            writeQueue.tryOnError(t);
        }
    }

    private interface Impl {
        byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;

        byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;

        Object getNegotiatedProperty(String property);

        void close();

        String toString(RxSocket<ByteBuffer> socket);
    }

    /**
     * Releases only the SASL client or server; the underlying socket is left open.
     */
    public void dispose() {
        // Close the underlying SaslClient/SaslServer.
        impl.close();
    }

    @Override
    public Completable closeWithReason(final Throwable reason) {
        // Deferred so nothing is closed until subscription. The SASL client or server is disposed
        // before the socket is closed.
        return Completable.defer(() -> {
            // Close the underlying SaslClient/SaslServer.
            impl.close();
            return socket.closeWithReason(reason);
        });
    }

    @Override
    public String toString() {
        return impl.toString(socket);
    }

    private static final class ClientImpl implements Impl {
        private final SaslClient saslClient;

        private ClientImpl(final SaslClient saslClient) {
            this.saslClient = saslClient;
        }

        @Override
        public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
            return saslClient.wrap(outgoing, offset, len);
        }

        @Override
        public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
            return saslClient.unwrap(incoming, offset, len);
        }

        @Override
        public Object getNegotiatedProperty(final String property) {
            return saslClient.getNegotiatedProperty(property);
        }

        @Override
        public void close() {
            dispose(saslClient);
        }

        @Override
        public String toString(final RxSocket<ByteBuffer> socket) {
            return "SASL " + saslClient.getMechanismName() + " QOP (client) [" + socket + "]";
        }
    }

    /**
     * Dispose failures are logged at trace level and otherwise ignored.
     */
    static void dispose(final SaslClient saslClient) {
        try {
            saslClient.dispose();
        } catch (final SaslException e) {
            logger.traceException(e);
        }
    }

    private static final class ServerImpl implements Impl {
        private final SaslServer saslServer;

        private ServerImpl(final SaslServer saslServer) {
            this.saslServer = saslServer;
        }

        @Override
        public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
            return saslServer.wrap(outgoing, offset, len);
        }

        @Override
        public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
            return saslServer.unwrap(incoming, offset, len);
        }

        @Override
        public Object getNegotiatedProperty(final String property) {
            return saslServer.getNegotiatedProperty(property);
        }

        @Override
        public void close() {
            dispose(saslServer);
        }

        @Override
        public String toString(final RxSocket<ByteBuffer> socket) {
            return "SASL " + saslServer.getMechanismName() + " QOP (server) [" + socket + "]";
        }
    }

    /**
     * Dispose failures are logged at trace level and otherwise ignored.
     */
    static void dispose(final SaslServer saslServer) {
        try {
            saslServer.dispose();
        } catch (final SaslException e) {
            logger.traceException(e);
        }
    }
}
