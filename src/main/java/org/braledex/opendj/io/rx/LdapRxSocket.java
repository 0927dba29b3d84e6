/*
 * Wraps a byte-oriented socket stack so that LDAP messages are decoded from ByteBuffers and
 * encoded into them, and inspects each message in both directions to drive protocol changes. Reads
 * refill one shared readByteBuffer, which a streaming LdapReader decodes through an InputStream
 * view. Writes encode through pooled writers, one pool per LDAP version. Bind, StartTLS, unbind
 * and disconnection messages update volatile state that both paths share. On SASL or TLS success a
 * new security layer is swapped into one of two switchable sockets, and on the server side reads
 * stay paused until the answering result has been written.
 */
package org.braledex.opendj.io.rx;

import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSession;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslServer;

import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.io.Ldap;
import org.braledex.opendj.io.LdapReader;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.LdapWriter;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.StartTlsExtendedRequest;
import org.braledex.opendj.ldap.messages.StartTlsExtendedResult;
import org.braledex.util.Options;
import org.braledex.util.Supplier;

/** Non-blocking LDAP connection, usable on the client or the server side. */
final class LdapRxSocket extends TransformedRxSocket<LdapMessage, ByteBuffer> implements LdapSocket {

    /**
     * Writer buffers that have grown to this capacity or beyond are replaced by a fresh 4096-byte
     * buffer on recycle instead of being reused, so one large message does not keep a large direct
     * buffer in the pool.
     */
    private static final int MAX_BUFFER_SIZE = 16384;

    private final Options options;
    private final ProxyProtocolHeader proxyProtocolHeader;
    /**
     * Outermost switch, where a SASL layer is installed; the SSL socket or the StartTLS switch
     * stays underneath it, so SASL can sit on top of TLS.
     */
    private final SwitchableRxSocket<ByteBuffer> switchableSaslSocket;
    /**
     * Null when the connection starts over SSL, since StartTLS then has nothing to switch;
     * otherwise it wraps the raw socket so that a TLS layer can be swapped in later.
     */
    private final SwitchableRxSocket<ByteBuffer> switchableSslSocketForStartTls;
    private final SslRxSocket sslSocket;

    /**
     * Completed at most once with the reason for the first close; a SingleSubject ignores later
     * onSuccess calls, so repeated closes share one outcome.
     */
    private final SingleSubject<Throwable> closeReason = SingleSubject.create();
    private final Completable onClose;

    private final Supplier<LdapMessage, IOException> ldapMessageReader;
    private final LdapReader ldapReader;
    /**
     * Kept in read mode between reads, with position to limit holding bytes not yet decoded; it
     * starts flipped and empty, so the first read goes to the socket.
     */
    private ByteBuffer readByteBuffer = RxIo.allocateDirectByteBuffer(4096).flip();
    /**
     * Set from each bind request that is read, and used to pick the writer encoding; it stays 3
     * until a bind says otherwise.
     */
    private volatile int ldapVersion = 3;
    private volatile LdapMessage pendingStartTlsRequest;
    private volatile LdapMessage pendingSaslBindRequest;
    /**
     * Set after an unbind is read or a notice of disconnection is written; from then on incoming
     * bytes are discarded instead of decoded.
     */
    private volatile boolean zombieMode;

    LdapRxSocket(final RxSocket<ByteBuffer> socket, final Options options, final boolean isServer) {
        super(socket);
        this.options = options;
        if (socket instanceof SslRxSocket) {
            this.sslSocket = (SslRxSocket) socket;
            this.switchableSslSocketForStartTls = null;
            this.switchableSaslSocket = new SwitchableRxSocket<>(socket);
            // With SSL from the start, any proxy protocol header sits one level down, beneath the
            // SSL layer.
            if (sslSocket.socket instanceof ProxyProtocolRxSocket) {
                proxyProtocolHeader = ((ProxyProtocolRxSocket) sslSocket.socket).getProxyProtocolHeader();
            } else {
                this.proxyProtocolHeader = null;
            }
        } else {
            if (socket instanceof ProxyProtocolRxSocket) {
                this.proxyProtocolHeader = ((ProxyProtocolRxSocket) socket).getProxyProtocolHeader();
            } else {
                this.proxyProtocolHeader = null;
            }
            this.sslSocket = null;
            this.switchableSslSocketForStartTls = new SwitchableRxSocket<>(socket);
            this.switchableSaslSocket = new SwitchableRxSocket<>(switchableSslSocketForStartTls);
        }
        // All reads and writes go through the outermost switch, so swapping a SASL or TLS layer
        // beneath it is invisible to callers.
        this.socket = this.switchableSaslSocket;
        // Nothing closes until closeReason receives a value; cache() then runs the close once and
        // replays its outcome to every subscriber.
        this.onClose = closeReason.flatMapCompletable(switchableSaslSocket::closeWithReason).cache();
        // The reader pulls bytes from the current readByteBuffer through ByteBufferInputStream and
        // is limited by the configured maximum message size.
        this.ldapReader = Ldap.getReader(Asn1.getReader(new ByteBufferInputStream(),
                        options.get(LdapClients.MAX_MSG_SIZE_IN_BYTES).intValue()),
                        options.get(LdapClients.DECODE_OPTIONS));
        // A server decodes requests from its peer, and a client decodes responses.
        this.ldapMessageReader = isServer
                ? ldapReader::readLdapRequestMessage
                : ldapReader::readLdapResponseMessage;
    }

    @Override
    public Single<LdapMessage> read(final java.util.function.Supplier<LdapMessage> ignored) {
        // The supplier argument is not used; the result is the first message of the repeating read
        // stream.
        return read().firstOrError();
    }

    @Override
    public Flowable<LdapMessage> read() {
        // Each cycle first tries to decode a message that is already buffered. Only when none is
        // complete does it compact the buffer, read more bytes from the socket and try again.
        // repeat() resubscribes after every cycle, so a cycle that ends empty (a partial message,
        // zombie mode or a consumed SASL step) simply leads to another socket read.
        return Maybe.defer(this::tryReadMessageFromBuffer)
                    .switchIfEmpty(Completable.fromRunnable(this::prepareReadFromSocket)
                                              .andThen(socket.read(this::getReadByteBuffer))
                                              .flatMapMaybe(this::tryReadFromSocket))
                    .repeat();
    }

    private Maybe<LdapMessage> tryReadMessageFromBuffer() throws IOException {
        if (zombieMode) {
            // Skips every buffered byte by moving position to limit, so the next compact leaves
            // the buffer empty.
            readByteBuffer.position(readByteBuffer.limit());
            return Maybe.empty();
        } else if (!ldapReader.hasMessageAvailable()) {
            return Maybe.empty();
        }

        // On the server side the requests checked below arrive from a client, and on the client
        // side the results arrive from a server; a second StartTLS request while one is pending is
        // passed through unchanged.
        final LdapMessage message = ldapMessageReader.get();
        if (isInstanceOfBindRequest(message)) {
            return readBindRequest(message);
        } else if (isStartTlsExtendedRequest(message) && pendingStartTlsRequest == null) {
            return readStartTlsRequest(message);
        } else if (isUnbindRequest(message)) {
            return readUnbindRequest(message);
        } else if (isInstanceOfBindResult(message) && isResponseOf(pendingSaslBindRequest, message)) {
            return readSaslBindResult(message);
        } else if (message.getProtocolOpType() == 0x78 && isResponseOf(pendingStartTlsRequest, message)) {
            return readStartTlsResult(message);
        }
        return Maybe.just(message);
    }

    private void prepareReadFromSocket() {
        // compact() moves the unread bytes to the start and switches to write mode, so the socket
        // appends after them; the grow call may return a different buffer, which is why the field
        // is reassigned.
        readByteBuffer.compact();
        readByteBuffer = RxIo.growDirectByteBufferIfNeeded(readByteBuffer, 4096);
    }

    private ByteBuffer getReadByteBuffer() {
        return readByteBuffer;
    }

    private Maybe<LdapMessage> tryReadFromSocket(ByteBuffer packet) throws IOException {
        // The socket may fill and return a buffer other than the one it was given, so the field
        // takes whatever came back before it is flipped to read mode.
        if (readByteBuffer != packet) {
            this.readByteBuffer = packet;
        }
        readByteBuffer.flip();
        return tryReadMessageFromBuffer();
    }

    private static boolean isResponseOf(final LdapMessage pendingRequest, final LdapMessage response) {
        return pendingRequest != null && pendingRequest.getMessageId() == response.getMessageId();
    }

    /**
     * InputStream view used by the LdapReader; it reads the readByteBuffer field at call time, so
     * a replaced buffer is picked up without any rewiring. Bulk reads report the full requested
     * length, and ByteBuffer.get throws BufferUnderflowException instead of returning -1 when
     * fewer bytes remain.
     */
    private final class ByteBufferInputStream extends InputStream {

        @Override
        public int read() {
            return Byte.toUnsignedInt(readByteBuffer.get());
        }

        @Override
        public int read(final byte[] b) {
            readByteBuffer.get(b);
            return b.length;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) {
            readByteBuffer.get(b, off, len);
            return len;
        }

        @Override
        public long skip(final long n) {
            // Clamped to what remains: skipping 10 bytes with 4 left advances by 4 and returns 4.
            final int skipped = (int) Math.min(n, readByteBuffer.remaining());
            readByteBuffer.position(readByteBuffer.position() + skipped);
            return skipped;
        }

        @Override
        public int available() {
            return readByteBuffer.remaining();
        }
    }

    private Maybe<LdapMessage> readBindRequest(final LdapMessage message) {
        final BindRequest bindRequest = (BindRequest) message.getProtocolOp();
        // The version of each bind request received chooses the encoding of later writes.
        ldapVersion = bindRequest.getVersion();
        // Only the first SASL bind of an exchange is recorded. Reads on the outer switch pause
        // until writeSaslBindResult resumes them, so no further bytes are decoded under the old
        // layer before the result goes out.
        if (bindRequest.isSaslBindRequest() && pendingSaslBindRequest == null) {
            pendingSaslBindRequest = message;
            switchableSaslSocket.suspendReads();
        }
        return Maybe.just(message);
    }

    private Maybe<LdapMessage> readStartTlsRequest(final LdapMessage message) {
        pendingStartTlsRequest = message;
        // Reads pause until the StartTLS result has been written; with SSL from the start there is
        // no switch to pause.
        if (switchableSslSocketForStartTls != null) {
            switchableSslSocketForStartTls.suspendReads();
        }
        return Maybe.just(message);
    }

    private Maybe<LdapMessage> readSaslBindResult(final LdapMessage message) {
        // Client side: each SASL bind result either ends the exchange or yields the next challenge
        // response.
        final BindRequest bindRequest = (BindRequest) pendingSaslBindRequest.getProtocolOp();
        BindResult bindResult = (BindResult) message.getProtocolOp();
        final SaslClient saslClient = bindRequest.getSaslClient();
        // A failed result ends the exchange: the pending request is cleared and the SASL client is
        // disposed before the result is passed on.
        if (!bindResult.isSuccess()) {
            pendingSaslBindRequest = null;
            SaslRxSocket.dispose(saslClient);
            return Maybe.just(message);
        }
        final BindRequest nextBindRequest;
        final ByteString serverSaslCredentials = bindResult.getServerSaslCredentials();
        try {
            // A null server credential is evaluated as an empty challenge.
            nextBindRequest = bindRequest.evaluateSaslChallenge(
                    serverSaslCredentials != null ? serverSaslCredentials.toByteArray() : StaticUtils.EMPTY_BYTES);
        } catch (final IOException e) {
            pendingSaslBindRequest = null;
            SaslRxSocket.dispose(saslClient);
            // The server's result is replaced by a local error result that keeps the same message
            // ID, so the caller still sees a bind result for its request.
            bindResult = Responses.newBindResult(ResultCode.CLIENT_SIDE_LOCAL_ERROR)
                    .setDiagnosticMessage(CoreMessages.ERR_SASL_BIND_MULTI_STAGE.get(e.getMessage())).setCause(e);
            return Maybe.just(LdapMessage.newLdapMessage(message.getMessageId(), (byte) 0x61, bindResult));
        }
        // The intermediate result is not emitted, because the write completes as an empty Maybe.
        // The next request reuses this message ID, so it still matches pendingSaslBindRequest,
        // which keeps the first request.
        if (nextBindRequest != null) {
            // Send the next bind request of the exchange; write errors are ignored here.
            return write(LdapMessage.newRequestMessage(message.getMessageId(), nextBindRequest)).onErrorComplete()
                                                                                                .toMaybe();
        }

        pendingSaslBindRequest = null;
        // Without a negotiated protection level no SASL layer is installed, and the SASL client is
        // no longer needed.
        if (!bindRequest.hasNegotiatedSaslQop()) {
            SaslRxSocket.dispose(saslClient);
            return Maybe.just(message);
        }

        // A previous SASL layer is disposed, and the new one wraps the socket that was beneath it,
        // so SASL layers replace each other instead of nesting.
        final SaslRxSocket oldSaslRxSocket = getSaslRxSocketOrNull();
        if (oldSaslRxSocket != null) {
            oldSaslRxSocket.dispose();
        }
        switchableSaslSocket.setSocket(RxIo.saslClientSocket(
                oldSaslRxSocket != null ? oldSaslRxSocket.socket : switchableSaslSocket.getSocket(), saslClient));
        return Maybe.just(message);
    }

    private Maybe<LdapMessage> readStartTlsResult(final LdapMessage message) {
        final ExtendedResult extendedResult = (ExtendedResult) message.getProtocolOp();
        if (extendedResult.isSuccess()) {
            final StartTlsExtendedRequest startTlsRequest =
                    (StartTlsExtendedRequest) pendingStartTlsRequest.getProtocolOp();
            pendingStartTlsRequest = null;
            if (switchableSslSocketForStartTls == null) {
                throw new IllegalStateException("SSL is already enabled on this socket");
            }
            // The options are copied, so the SSL options from the request affect only this TLS
            // layer.
            final Options sslOptions =
                    Options.copyOf(options).set(LdapClients.SSL_OPTIONS, startTlsRequest.getSslOptions());
            final SslRxSocket sslSocket = RxIo.sslClientSocket(switchableSslSocketForStartTls.getSocket(), sslOptions);
            switchableSslSocketForStartTls.setSocket(sslSocket);
            // The result is emitted only once the handshake on the new layer has completed.
            return sslSocket.handshake().andThen(Maybe.just(message));
        }
        pendingStartTlsRequest = null;
        return Maybe.just(message);
    }

    private Maybe<LdapMessage> readUnbindRequest(final LdapMessage message) {
        // Every byte that arrives after an unbind is discarded by tryReadMessageFromBuffer.
        zombieMode = true;
        return Maybe.just(message);
    }

    /**
     * Writes a single LDAP message to the LDAP socket.
     * @param message LDAP message to write
     * @return Completable which when subscribed to writes this message
     */
    @Override
    public Completable write(final LdapMessage message) {
        // defer puts off encoding and state changes until subscription, so an unsubscribed write
        // changes nothing and each subscription writes again.
        return Completable.defer(() -> writeMessage(message));
    }

    private Completable writeMessage(final LdapMessage message) {
        // Mirrors the read side: client writes of bind and StartTLS requests record them as
        // pending, and server writes of their results switch layers and resume reads.
        if (isInstanceOfBindRequest(message)) {
            return writeBindRequest(message);
        } else if (isStartTlsExtendedRequest(message) && pendingStartTlsRequest == null) {
            return writeStartTlsRequest(message);
        } else if (isInstanceOfBindResult(message) && pendingSaslBindRequest != null) {
            return writeSaslBindResult(message);
        } else if (isResponseOf(pendingStartTlsRequest, message)) {
            return writeStartTlsResult(message);
        } else if (isNoticeOfDisconnection(message)) {
            return writeNoticeOfDisconnection(message);
        } else {
            return writeMessage0(message);
        }
    }

    private Completable writeBindRequest(final LdapMessage message) {
        BindRequest bindRequest = (BindRequest) message.getProtocolOp();
        if (bindRequest.isSaslBindRequest() && pendingSaslBindRequest == null) {
            // Only the first SASL bind of an exchange is recorded; later steps are matched through
            // the message ID they share.
            pendingSaslBindRequest = message;
        }
        return writeMessage0(message);
    }

    private Completable writeStartTlsRequest(final LdapMessage message) {
        pendingStartTlsRequest = message;
        return writeMessage0(message);
    }

    private Completable writeSaslBindResult(final LdapMessage message) {
        // Cleared for every result, including in-progress steps, so the next SASL step that is
        // read sets it again and pauses reads again.
        pendingSaslBindRequest = null;
        final BindResult bindResult = (BindResult) message.getProtocolOp();
        if (bindResult.isSuccess()) {
            final SaslServer saslServer = bindResult.getSaslServer();
            if (saslServer != null) {
                // The layer is installed only after the successful result has been written
                // unprotected, and reads resume in the same step, so the next read decodes through
                // the new layer.
                if (saslQopNeedsEnabling(saslServer)) {
                    return writeMessage0(message).doOnComplete(() -> {
                        final SaslRxSocket oldSaslRxSocket = getSaslRxSocketOrNull();
                        if (oldSaslRxSocket != null) {
                            oldSaslRxSocket.dispose();
                        }
                        final SaslRxSocket saslRxSocket =
                                RxIo.saslServerSocket(oldSaslRxSocket != null ? oldSaslRxSocket.socket
                                        : switchableSaslSocket.getSocket(), saslServer);
                        switchableSaslSocket.resumeReadsAfterSwitchingSocket(saslRxSocket);
                    }).doOnError(t -> {
                        // If the write fails, the SASL server is disposed and reads resume on the
                        // socket that was already in place.
                        SaslRxSocket.dispose(saslServer);
                        switchableSaslSocket.resumeReads();
                    });
                } else {
                    // A complete exchange without integrity or confidentiality needs no layer, so
                    // the SASL server is released.
                    SaslRxSocket.dispose(saslServer);
                }
            }
        }
        // Failed, in-progress, non-SASL and layer-less results resume reads whether the write
        // succeeds or fails.
        return writeMessage0(message).doFinally(switchableSaslSocket::resumeReads);
    }

    private Completable writeStartTlsResult(final LdapMessage message) {
        pendingStartTlsRequest = null;
        // Any other answer, such as the result of a failing handler, is a failed StartTLS.
        final StartTlsExtendedResult startTlsResult = message.getProtocolOp() instanceof StartTlsExtendedResult
                ? (StartTlsExtendedResult) message.getProtocolOp() : null;
        if (startTlsResult != null && startTlsResult.isSuccess()) {
            if (switchableSslSocketForStartTls == null) {
                throw new IllegalStateException("SSL is already enabled on this socket");
            }
            // The result goes out in clear first; reads then resume on the new TLS layer before
            // its handshake runs.
            return writeMessage0(message).andThen(Completable.defer(() -> {
                final Options sslOptions =
                        Options.copyOf(options).set(LdapClients.SSL_OPTIONS, startTlsResult.getSslOptions());
                final SslRxSocket sslRxSocket =
                        RxIo.sslServerSocket(switchableSslSocketForStartTls.getSocket(), sslOptions);
                switchableSslSocketForStartTls.resumeReadsAfterSwitchingSocket(sslRxSocket);
                return sslRxSocket.handshake();
            })).doOnError(t -> switchableSslSocketForStartTls.resumeReads());
        } else if (switchableSslSocketForStartTls != null) {
            // A failed StartTLS resumes reads on the existing socket once its result has been
            // written.
            return writeMessage0(message).doFinally(switchableSslSocketForStartTls::resumeReads);
        }
        return writeMessage0(message);
    }

    private Completable writeNoticeOfDisconnection(final LdapMessage message) {
        zombieMode = true;
        return writeMessage0(message);
    }

    private Completable writeMessage0(final LdapMessage message) {
        // The returned ByteBuffer belongs to the pooled writer, so the writer goes back to the
        // pool only after the socket write completes.
        final CachedLdapWriter ldapWriter = CachedLdapWriter.get(ldapVersion);
        final ByteBuffer packet = ldapWriter.write(message);
        return socket.write(packet).doOnComplete(ldapWriter::recycle);
    }

    /**
     * Pooled encoder: the LdapWriter writes through this OutputStream into a growable direct
     * buffer. Two static concurrent queues hold idle writers per version and are shared by all
     * sockets.
     */
    private static final class CachedLdapWriter extends OutputStream {

        private static final Queue<CachedLdapWriter> CACHED_WRITER_V2 = new ConcurrentLinkedQueue<>();
        private static final Queue<CachedLdapWriter> CACHED_WRITER_V3 = new ConcurrentLinkedQueue<>();

        static CachedLdapWriter get(final int ldapVersion) {
            // Versions below 3 use the v2 pool; when the pool is empty a new writer is created.
            final CachedLdapWriter ldapWriter = ldapVersion < 3 ? CACHED_WRITER_V2.poll() : CACHED_WRITER_V3.poll();
            return ldapWriter != null ? ldapWriter : new CachedLdapWriter(ldapVersion);
        }

        private final LdapWriter ldapWriter;
        private final int ldapVersion;
        private ByteBuffer buffer = RxIo.allocateDirectByteBuffer(4096);

        private CachedLdapWriter(final int ldapVersion) {
            this.ldapWriter = Ldap.getWriter(Asn1.getWriter(this), ldapVersion);
            this.ldapVersion = ldapVersion;
        }

        ByteBuffer write(final LdapMessage ldapMessage) {
            try {
                ldapWriter.writeLdapMessage(ldapMessage);
                // flip() switches the filled buffer to read mode for the socket write; recycle
                // must clear it before the writer is used again.
                return buffer.flip();
            } catch (IOException shouldNeverHappen) {
                throw new IllegalStateException(shouldNeverHappen);
            }
        }

        @Override
        public void write(final byte[] b, final int off, final int len) {
            buffer = RxIo.growDirectByteBufferIfNeeded(buffer, len);
            buffer.put(b, off, len);
        }

        @Override
        public void write(final int b) {
            buffer = RxIo.growDirectByteBufferIfNeeded(buffer, 1);
            buffer.put((byte) b);
        }

        void recycle() {
            // For example, a buffer grown to 8192 is cleared and kept, while one grown to 16384 or
            // more is swapped for a new 4096-byte buffer.
            if (buffer.capacity() < MAX_BUFFER_SIZE) {
                buffer.clear();
            } else {
                buffer = RxIo.allocateDirectByteBuffer(4096);
            }
            if (ldapVersion < 3) {
                CACHED_WRITER_V2.offer(this);
            } else {
                CACHED_WRITER_V3.offer(this);
            }
        }
    }

    @Override
    public SSLSession getSslSession() {
        // With SSL from the start the session comes from that socket; otherwise it exists only
        // once StartTLS has put an SSL layer in the switch, and is null before that.
        if (sslSocket != null) {
            return sslSocket.getSslSession();
        } else {
            final SslRxSocket socket = switchableSslSocketForStartTls.getSocket(SslRxSocket.class);
            return socket != null ? socket.getSslSession() : null;
        }
    }

    @Override
    public Object getSaslNegotiatedProperty(final String property) {
        final SaslRxSocket saslRxSocket = getSaslRxSocketOrNull();
        return saslRxSocket != null ? saslRxSocket.getNegotiatedProperty(property) : null;
    }

    @Override
    public ProxyProtocolHeader getProxyProtocolHeader() {
        return proxyProtocolHeader;
    }

    private SaslRxSocket getSaslRxSocketOrNull() {
        // A null result means no SASL layer was found, which getSaslNegotiatedProperty maps to a
        // null property.
        return switchableSaslSocket.getSocket(SaslRxSocket.class);
    }

    @Override
    public Completable closeWithReason(final Throwable reason) {
        // Only the first reason completes closeReason; each call returns the same cached
        // completable, so later callers wait on the first close.
        return Completable.defer(() -> {
            closeReason.onSuccess(reason);
            return onClose;
        });
    }

    Completable onClose() {
        return onClose;
    }

    @Override
    public String toString() {
        return "LDAP [" + switchableSaslSocket + "]";
    }

    private static boolean saslQopNeedsEnabling(final SaslServer saslServer) {
        // A layer is needed only when the exchange is complete and has negotiated integrity
        // (auth-int) or confidentiality (auth-conf).
        return saslServer.isComplete()
                && hasNegotiatedSaslQop(saslServer.getNegotiatedProperty(Sasl.QOP));
    }

    private static boolean hasNegotiatedSaslQop(final Object qop) {
        // Compared without case; a null QOP or plain auth gives false.
        return "auth-conf".equalsIgnoreCase((String) qop) || "auth-int".equalsIgnoreCase((String) qop);
    }

    private static boolean isInstanceOfBindRequest(final LdapMessage message) {
        return message.getProtocolOpType() == 0x60 && message.getProtocolOp() instanceof BindRequest;
    }

    private static boolean isInstanceOfBindResult(final LdapMessage message) {
        return message.getProtocolOpType() == 0x61 && message.getProtocolOp() instanceof BindResult;
    }

    private static boolean isInstanceOfStartTlsExtendedResult(final LdapMessage message) {
        return message.getProtocolOpType() == 0x78 && message.getProtocolOp() instanceof StartTlsExtendedResult;
    }

    private static boolean isStartTlsExtendedRequest(final LdapMessage message) {
        return message.getProtocolOpType() == 0x77 && message.getProtocolOp() instanceof ExtendedRequest
                && StartTlsExtendedRequest.OID.equals(((ExtendedRequest) message.getProtocolOp()).getOid());
    }

    private static boolean isStartTlsExtendedResult(final LdapMessage message) {
        return message.getProtocolOpType() == 0x78 && message.getProtocolOp() instanceof ExtendedResult
                && StartTlsExtendedRequest.OID.equals(((ExtendedResult) message.getProtocolOp()).getOid());
    }

    private static boolean isNoticeOfDisconnection(final LdapMessage message) {
        // Unsolicited notices use message ID 0, and they are recognised by the OID checked here.
        return message.getMessageId() == 0
                && message.getProtocolOpType() == 0x78
                && message.getProtocolOp() instanceof ExtendedResult
                && "1.3.6.1.4.1.1466.20036".equals(
                ((ExtendedResult) message.getProtocolOp()).getOid());
    }

    private static boolean isUnbindRequest(final LdapMessage message) {
        // Unlike the other checks, this one matches on the op type alone.
        return message.getProtocolOpType() == 0x42;
    }

}
