package org.braledex.opendj.io.rx;

import com.braledex.opendj.ldap.CoreMessages;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.functions.Function;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ShutdownChannelGroupException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.net.ssl.SSLSession;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslServer;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.AddressMask;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Options;

/**
 * A utility class providing helper functions for creating reactive I/O objects. The
 * {@link RxTransport} implementations provide the mechanism for reading/writing objects; the
 * {@link RxSocket} bridges the gap between different mediums such as TCP, SSL, or LDAP.
 * <p>
 * You can create a variety of {@link RxTransport} implementations to process protocol data over the
 * network or in-memory, including the standard LDAP. These can be customized by configuring
 * additional middleware such as SSL/TLS, SASL and others to wrap the connections.
 * </p>
 */
public final class RxIo {

    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();
    // To avoid creating new instances each time.
    private static final RxTransport<LdapMessage, LdapSocket> MEMORY_TRANSPORT =
            ldapMemoryTransport(Options.defaultOptions());
    /**
     * Used only to list the choices in the unknown-transport error, so it must name the same
     * values as the switch cases below.
     */
    private static final Set<String> TRANSPORT_NAMES =
            Set.of("Default", "AsyncRx", "SyncRx", "MemoryRx");
    /** Subscriber notification that a buffer can be closed. */
    static final ByteBuffer NOTIFY_CLOSE = ByteBuffer.allocate(0);
    /** Minimum length by which to increase buffer sizes. */
    static final int BUFFER_SIZE_MIN_INCR = 4096;

    /**
     * Creates a new LDAP transport based on the provided options. The transport is selected by
     * the {@link LdapClients#TRANSPORT} option.
     *
     * @param options the options used to configure the transport.
     * @return The new LDAP transport.
     */
    public static RxTransport<LdapMessage, LdapSocket> ldapTransportFromOptions(final Options options) {
        // Select the transport configured for the client connection attempts.
        final String transportName = options.get(LdapClients.TRANSPORT);
        // A null option value makes this switch throw NullPointerException rather than
        // UnknownRxTransportException.
        return switch (transportName) {
            // Layers run from the raw TCP socket outwards. Proxy protocol sits directly on TCP, so
            // its header is exchanged before any TLS bytes. The client validator runs before the
            // TLS handshake is started, and LDAP encoding is outermost.
            case "Default", "AsyncRx" ->
                ldapTransport(
                optionalSslTransport(
                        acceptedClientsFilterTransport(
                                optionalProxyProtocolTransport(
                                        asyncTcpTransport(options)))));
            case "SyncRx" ->
                ldapTransport(
                optionalSslTransport(
                        acceptedClientsFilterTransport(
                                optionalProxyProtocolTransport(
                                        syncTcpTransport(options)))));
            // Every "MemoryRx" request gets this one shared transport, built with default options,
            // so the supplied options are not applied.
            case "MemoryRx" -> MEMORY_TRANSPORT;
            default -> throw new UnknownRxTransportException(transportName,
                    "The requested transport '" + transportName + "' is not recognized."
                    + " Available transports: " + String.join(", ", TRANSPORT_NAMES));
        };
    }

    /**
     * Creates a middleware that adds an optional layer of SSL/TLS security if requested by the
     * provided options.
     *
     * @param downstream
     *            the downstream transport on which the combined transport is based.
     *
     * @return A transport which optionally adds a layer of SSL/TLS security over the provided raw
     *         transport.
     */
    private static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> optionalSslTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        // Connect and accept differ here. On connect the socket is emitted only once the handshake
        // succeeds. On accept the socket is emitted at once while its handshake runs in the
        // background.
        return transformTransport("OptionalSSL", downstream,
                (connect, options) -> connect.flatMap(socket -> {
                    if (isUseSsl(options)) {
                        return doConnectSslHandshake(socket, options);
                    }
                    return Single.just(socket);
                }),
                (accept, serverSocket) -> accept.map(socket -> {
                    final Options serverSocketOptions = serverSocket.getOptions();
                    if (isUseSsl(serverSocketOptions)) {
                        return doAcceptSslHandshake(socket, serverSocketOptions);
                    }
                    return socket;
                }));
    }

    /**
     * Creates a middleware that rejects client sockets if they fail to pass the configured
     * socket validator.
     *
     * @param downstream
     *            the downstream transport on which the combined transport is based.
     *
     * @return A transport which checks the accepted clients against the configured validator
     *         and replaces any sockets which fail the validation with failed sockets.
     */
    private static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> acceptedClientsFilterTransport(
            final RxTransport<ByteBuffer, RxSocket<ByteBuffer>> downstream) {
        // Connect attempts pass through unchanged; only accepted sockets are checked.
        return transformTransport("AcceptClientValidator", downstream,
                // Do nothing for connect
                (connect, options) -> connect,
                // For accept validate the socket
                (accept, serverSocket) -> accept.map(socket -> {
                    try {
                        // Any exception from the validator turns the socket into a failed socket.
                        // The accept signal still succeeds and the rejection is reported through
                        // that socket instead.
                        serverSocket.getOptions().get(LdapServer.ACCEPTED_CLIENT_VALIDATOR).accept(socket);
                        return socket;
                    } catch (Exception e) {
                        return new FailedRxSocket<>(socket, e);
                    }
                }));
    }

    /**
     * Creates a middleware that adds an optional proxy protocol layer.
     *
     * @param downstream
     *            the downstream transport on which the combined transport is based.
     *
     * @return A transport which optionally processes proxy protocol headers over the internal
     *         transport.
     */
    static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> optionalProxyProtocolTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        return transformTransport("ProxyProtocol", downstream,
                (connect, options) -> connect.flatMap(socket -> {
                    final ProxyProtocolHeader proxyProtocolHeader =
                            options.get(LdapClients.PROXY_PROTOCOL_HEADER_CLIENT);
                    if (proxyProtocolHeader != null) {
                        return doConnectProxyProtocolHeader(socket, proxyProtocolHeader);
                    }
                    return Single.just(socket);
                }),
                (accept, serverSocket) -> accept.flatMap(socket -> {
                    final Options serverSocketOptions = serverSocket.getOptions();
                    // The option is unboxed, so a null value throws NullPointerException rather
                    // than disabling the feature.
                    if (!serverSocketOptions.get(LdapServer.PROXY_PROTOCOL_SERVER_ENABLED).booleanValue()) {
                        return Single.just(socket);
                    }
                    // The check uses the address of the directly connected peer, before any header
                    // is read from it.
                    if (!isProxyProtocolAllowedClient(socket.getRemoteAddress().getAddress(), serverSocketOptions)) {
                        final LdapException e = LdapException.newLdapException(ResultCode.UNWILLING_TO_PERFORM,
                                CoreMessages.ERR_DISALLOWED_PROXY.get(socket.getRemoteAddress().getAddress()));
                        return Single.just(new FailedRxSocket<>(socket, e));
                    }
                    // Only allowed peers reach header parsing; disallowed ones get a failed socket
                    // carrying UNWILLING_TO_PERFORM.
                    return ProxyProtocolRxSocket.acceptProxyProtocolSocket(socket);
                }));
    }

    /**
     * Sends the encoded header before anything else. On write failure the socket is closed with
     * that error and the original error is then propagated. On success the same socket is emitted.
     */
    private static Single<RxSocket<ByteBuffer>> doConnectProxyProtocolHeader(final RxSocket<ByteBuffer> socket,
            final ProxyProtocolHeader proxyProtocolHeader) {
        return socket.write(proxyProtocolHeader.encode())
                .onErrorResumeNext(t -> socket.closeWithReason(t).andThen(Completable.error(t)))
                .toSingleDefault(socket);
    }

    private static boolean isProxyProtocolAllowedClient(final InetAddress remoteAddress, final Options options) {
        return AddressMask.matchesAny(options.get(LdapServer.PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS), remoteAddress);
    }

    private static boolean isUseSsl(final Options options) {
        // SSL is enabled purely by the presence of SSL options; there is no separate on/off flag.
        return options.get(LdapClients.SSL_OPTIONS) != null;
    }

    /**
     * An asynchronous TCP transport.
     *
     * @return A new asynchronous TCP transport.
     */
    public static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> asyncTcpTransport(final Options options) {
        return new AsyncTcpRxTransport(options);
    }

    /**
     * A synchronous TCP transport.
     *
     * @return A new synchronous TCP transport.
     */
    public static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> syncTcpTransport(final Options options) {
        // The options are ignored by this transport.
        return new SyncTcpRxTransport();
    }

    /**
     * A transport based on an in-memory data stream.
     *
     * @param options the transport options.
     * @param <M> The type of data exchanged in the transport.
     * @return A new in-memory transport.
     */
    public static <M> RxTransport<M, RxSocket<M>> memoryTransport(final Options options) {
        // The options are ignored; each call returns a new, unshared in-memory transport.
        return new MemoryRxTransport<>();
    }

    /**
     * An in-memory transport exchanging {@link ByteBuffer}s.
     *
     * @return A new ByteBuffer in-memory transport.
     */
    public static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> memoryByteBufferTransport(final Options options) {
        return transformTransport("ByteBuffer", RxIo.<ByteBuffer>memoryTransport(options),
                (connect, socketOptions) -> connect.map(ByteBufferMemoryRxSocket::new),
                (accept, serverSocket) -> accept.map(ByteBufferMemoryRxSocket::new));
    }

    /**
     * A ByteBuffer socket layered on a ByteBuffer in-memory transport.
     */
    private static final class ByteBufferMemoryRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {

        ByteBufferMemoryRxSocket(final RxSocket<ByteBuffer> socket) {
            super(socket);
        }

        @Override
        public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
            // The in-memory socket hands over whole buffers, so no read buffer is passed
            // downstream.
            return socket.read(null).map(packet -> read0(packet, bufferSupplier));
        }

        /**
         * Either way the data ends before the returned buffer's position, as after a put. With a
         * supplied buffer the packet is appended to it, and the buffer may be replaced by a grown
         * one. Without one, the packet itself is returned with its position moved to its limit.
         */
        private static ByteBuffer read0(ByteBuffer packet, final Supplier<ByteBuffer> bufferSupplier) {
            final ByteBuffer readBuffer = bufferSupplier.get();
            if (readBuffer != null) {
                packet = growHeapByteBufferIfNeeded(readBuffer, packet.remaining()).put(packet);
            } else {
                packet.position(packet.limit());
            }
            return packet;
        }

        @Override
        public Completable write(final ByteBuffer packet) {
            // The peer receives the buffer itself, so send a copy.
            return Completable.defer(() -> {
                // Deferred so the copy is taken at subscription time. put advances the caller's
                // buffer to its limit, leaving the original fully consumed.
                final ByteBuffer copy = ByteBuffer.allocate(packet.remaining());
                copy.put(packet);
                return socket.write(copy.flip());
            });
        }

        @Override
        public String toString() {
            return "ByteBuffer [" + socket + "]";
        }
    }

    /**
     * Grows the provided heap {@link ByteBuffer} if required.
     *
     * @param buffer
     *            The buffer to potentially grow.
     * @param requiredSpace
     *            The required amount of space in the buffer.
     * @return The grown buffer if required, else the buffer that was provided.
     */
    static ByteBuffer growHeapByteBufferIfNeeded(final ByteBuffer buffer, final int requiredSpace) {
        // Callers must use the returned buffer: when growth happens the old one is abandoned, and
        // its position and limit are changed by the flip.
        if (buffer.remaining() < requiredSpace) {
            // Reallocate the buffer, making sure there is extra room.
            final int newCapacity = buffer.position() + requiredSpace + BUFFER_SIZE_MIN_INCR;
            return ByteBuffer.allocate(newCapacity).put(buffer.flip());
        } else {
            return buffer;
        }
    }

    /**
     * Grows the provided direct {@link ByteBuffer} if required.
     *
     * @param buffer
     *            The buffer to potentially grow.
     * @param requiredSpace
     *            The required amount of space in the buffer.
     * @return The grown buffer if required, else the buffer that was provided.
     */
    static ByteBuffer growDirectByteBufferIfNeeded(final ByteBuffer buffer, final int requiredSpace) {
        if (buffer.remaining() < requiredSpace) {
            // Reallocate the buffer, making sure there is extra room.
            final int newCapacity = buffer.position() + requiredSpace + BUFFER_SIZE_MIN_INCR;
            // Same sizing rule as the heap variant, but the replacement buffer comes from
            // allocateDirectByteBuffer.
            return allocateDirectByteBuffer(newCapacity).put(buffer.flip());
        } else {
            return buffer;
        }
    }

    /**
     * Read once at class initialization; unless the system property is set to true, "direct"
     * allocations return heap buffers.
     */
    private static final boolean USE_DIRECT_BYTE_BUFFERS = Boolean.getBoolean("org.braledex.opendj.io.direct");

    static ByteBuffer allocateDirectByteBuffer(final int capacity) {
        return USE_DIRECT_BYTE_BUFFERS ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    /**
     * Creates a middleware that adds SSL/TLS security layer.
     *
     * @param downstream
     *            the downstream transport on which the combined transport is based.
     * @return A transport which adds a layer of SSL/TLS security over the provided raw transport.
     */
    public static RxTransport<ByteBuffer, SslRxSocket> sslTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        return transformTransport("SSL", downstream,
                (connect, options) -> connect.flatMap(socket -> doConnectSslHandshake(socket, options)),
                (accept, serverSocket) -> accept.map(socket -> doAcceptSslHandshake(socket, serverSocket.getOptions())));
    }

    private static SingleSource<SslRxSocket> doConnectSslHandshake(final RxSocket<ByteBuffer> socket,
            final Options options) {
        final SslRxSocket sslSocket = sslClientSocket(socket, options);
        // The socket is emitted only after the handshake completes. On failure the socket is
        // closed with the error, which is then re-signalled.
        return sslSocket.handshake()
                .onErrorResumeNext(t -> sslSocket.closeWithReason(t).andThen(Completable.error(t)))
                .toSingleDefault(sslSocket);
    }

    private static SslRxSocket doAcceptSslHandshake(final RxSocket<ByteBuffer> socket, final Options options) {
        final SslRxSocket sslRxSocket = sslServerSocket(socket, options);
        // The handshake is started but not awaited, and its error is dropped from this
        // subscription; the socket is returned immediately.
        sslRxSocket.handshake().onErrorComplete().subscribe();
        return sslRxSocket;
    }

    public static SslRxSocket sslClientSocket(final RxSocket<ByteBuffer> socket, final Options options) {
        // The peer's host string and port are passed to the client engine.
        return new SslRxSocket(socket, SslOptions.newClientSslEngine(options.get(LdapClients.SSL_OPTIONS),
                socket.getRemoteAddress().getHostString(), socket.getRemoteAddress().getPort()));
    }

    public static SslRxSocket sslServerSocket(final RxSocket<ByteBuffer> socket, final Options options) {
        return new SslRxSocket(socket, SslOptions.newServerSslEngine(options.get(LdapClients.SSL_OPTIONS)));
    }

    public static SaslRxSocket saslClientSocket(final RxSocket<ByteBuffer> socket, final SaslClient saslClient) {
        return new SaslRxSocket(socket, saslClient);
    }

    public static SaslRxSocket saslServerSocket(final RxSocket<ByteBuffer> socket, final SaslServer saslServer) {
        return new SaslRxSocket(socket, saslServer);
    }

    /**
     * Creates a middleware that adds LDAP support.
     *
     * @param downstream
     *            the downstream transport on which the combined transport is based.
     * @return A transport which reads and writes LDAP messages, delegating to the configured
     *         downstream transport in order to perform the actual I/O.
     */
    public static RxTransport<LdapMessage, LdapSocket> ldapTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        return new LdapRxTransport(downstream);
    }

    public static RxTransport<LdapMessage, LdapSocket> ldapMemoryTransport(final Options options) {
        return transformTransport("LDAP-Memory", RxIo.<LdapMessage>memoryTransport(options),
                (connect, socketOptions) -> connect.map(MemoryLdapSocket::new),
                (accept, socketOptions) -> accept.map(MemoryLdapSocket::new));
    }

    private static final class MemoryLdapSocket implements LdapSocket {

        private final RxSocket<LdapMessage> socket;

        private MemoryLdapSocket(final RxSocket<LdapMessage> socket) {
            this.socket = socket;
        }

        @Override
        public Single<LdapMessage> read(final Supplier<LdapMessage> bufferSupplier) {
            return socket.read(null);
        }

        @Override
        public Completable write(final LdapMessage message) {
            return socket.write(message);
        }

        @Override
        public SSLSession getSslSession() {
            return null;
        }

        @Override
        public Object getSaslNegotiatedProperty(final String property) {
            return null;
        }

        @Override
        public ProxyProtocolHeader getProxyProtocolHeader() {
            return null;
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return socket.getLocalAddress();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return socket.getRemoteAddress();
        }

        @Override
        public Completable closeWithReason(final Throwable reason) {
            return socket.closeWithReason(reason);
        }
    }

    public static LdapSocket ldapClientSocket(final RxSocket<ByteBuffer> socket, final Options options) {
        // The final flag distinguishes client (false) from server (true) LDAP sockets.
        return new LdapRxSocket(socket, options, false);
    }

    public static LdapSocket ldapServerSocket(final RxSocket<ByteBuffer> socket, final Options options) {
        return new LdapRxSocket(socket, options, true);
    }

    /**
     * Creates a transformed transport which uses the provided connect and accept functions to
     * transform a downstream transport.
     *
     * @param protocol
     *          The name of the protocol, used when generating debugging strings.
     * @param downstream
     *            The downstream transport from which reads and writes are forwarded.
     * @param connectTransformer
     *            A transformation function which takes a client connection attempt and transforms
     *            the downstream socket before returning the transformed socket.
     * @param acceptTransformer
     *            A transformation function which takes a downstream socket and transforms it before
     *            returning the transformed socket.
     * @param <D>
     *            The type of data exchanged in the downstream transport.
     * @param <DS>
     *            The downstream transport socket type.
     * @param <U>
     *            The type of data exchanged in the upstream transport.
     * @param <US>
     *            The upstream transport socket type.
     * @return The new transport.
     */
    public static <D, DS extends RxSocket<D>, U, US extends RxSocket<U>> RxTransport<U, US> transformTransport(
            final String protocol,
            final RxTransport<D, DS> downstream,
            final BiFunction<Single<DS>, Options, Single<US>> connectTransformer,
            final BiFunction<Single<DS>, RxServerSocket<D, DS>, Single<US>> acceptTransformer) {
        return new TransformedRxTransport<>(protocol, downstream, connectTransformer, acceptTransformer);
    }

    /**
     * Handler for potential undeliverable Rx errors which occur if, for example, an error bubbles
     * out after a subscription has been canceled, as a result of timeouts, or race conditions.
     * IO errors are logged at TRACE, whilst everything else is logged as an error.
     *
     * @param t
     *            The error that is being signaled.
     */
    public static void handleUndeliverableRxErrors(Throwable t) {
        // Only one level of UndeliverableException wrapping is removed before classifying the
        // cause.
        if (t instanceof UndeliverableException) {
            t = t.getCause();
        }
        // Interruptions and channel-group shutdowns are treated like I/O errors and logged at
        // trace level only.
        if (t instanceof IOException || t instanceof ShutdownChannelGroupException
                || t instanceof InterruptedException) {
            // Ignore as these are unlikely to represent bugs in the client.
            logger.trace("An undeliverable exception occurred while performing "
                            + "network I/O. It has been ignored because it is unlikely "
                            + "to be a bug in the application: %s",
                    t);
        } else {
            logger.error(CoreMessages.ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION, t);
        }
    }

    /** Error signaled (possibly repeatedly) when a write timeout occurs. */
    static final SocketTimeoutException WRITE_TIMEOUT_ERROR = new SocketTimeoutException("Write timeout");
    static {
        // Its stack trace would only show class initialization, so it is cleared.
        WRITE_TIMEOUT_ERROR.setStackTrace(new StackTraceElement[0]);
    }

    /**
     * Atomically enforces a single subscriber: a second call, even with the same subscriber,
     * throws.
     */
    static <S> void checkAndSetSubscriber(final AtomicReference<S> reference, final S subscriber) {
        if (!reference.compareAndSet(null, subscriber)) {
            throw new IllegalStateException("Subscribed more than once");
        }
    }

    /**
     * First tries to decode already-buffered data; a null result from tryDecodeRemaining means
     * nothing is complete yet. Otherwise each repeat subscribes to readFromSocket again,
     * performing a fresh read, until tryDecode yields a value. A read error ends the loop.
     */
    static <U, D> Single<U> singleRead(
            final Callable<U> tryDecodeRemaining,
            final Single<D> readFromSocket,
            final Function<D, Optional<? extends U>> tryDecode) {
        return Maybe.fromCallable(tryDecodeRemaining)
                .switchIfEmpty(readFromSocket
                        .mapOptional(tryDecode)
                        .repeat()
                        .firstOrError());
    }

    private RxIo() {
    }
}
