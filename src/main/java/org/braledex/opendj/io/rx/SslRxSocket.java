package org.braledex.opendj.io.rx;

import static io.reactivex.rxjava3.core.Completable.complete;
import static io.reactivex.rxjava3.core.Completable.create;
import static io.reactivex.rxjava3.core.Completable.defer;
import static io.reactivex.rxjava3.core.Completable.error;
import static io.reactivex.rxjava3.core.Completable.fromAction;
import static io.reactivex.rxjava3.core.Completable.fromRunnable;
import static javax.net.ssl.SSLEngineResult.Status.BUFFER_OVERFLOW;
import static org.braledex.opendj.io.RxSocket.REMOTE_CLOSE;
import static org.braledex.opendj.io.rx.RxIo.NOTIFY_CLOSE;
import static org.braledex.opendj.io.rx.RxIo.growDirectByteBufferIfNeeded;
import static org.braledex.opendj.io.rx.RxIo.growHeapByteBufferIfNeeded;
import static org.braledex.opendj.io.rx.RxIo.singleRead;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.braledex.opendj.io.RxSocket;

/**
 * Secured ByteBuffer socket based on an Rx ByteBuffer socket and an SSLEngine.
 *
 * Note: after a socket broken event (write failure during the handshake), the socket remotely closed event could be delayed as it may not be
 * able to read from the socket. Subscribers are responsible for ensuring that the read subscription is cancelled to ensure that the socket read
 * observer is notified of the broken socket write event.
 */
public final class SslRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {
    /**
     * Empty source for handshake wraps, so the engine emits only handshake records.
     */
    private static final ByteBuffer HANDSHAKE = ByteBuffer.allocate(0);

    private final SSLEngine sslEngine;
    private final AtomicReference<Throwable> closeReason = new AtomicReference<>();
    private final Completable handshakeCompletable;
    private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
    private final WriteCompletableObserver writeCompletableObserver = new WriteCompletableObserver();

    private ByteBuffer inboundWrapped;
    /**
     * Holds application data the peer sent during the handshake. The first tryUnwrapPacket hands
     * it out and then sets it to null.
     */
    private ByteBuffer inboundUnwrappedAfterHandshake;
    private ByteBuffer outboundWrapped;

    SslRxSocket(RxSocket<ByteBuffer> socket, SSLEngine sslEngine) {
        super(socket);
        this.sslEngine = sslEngine;
        SSLSession session = sslEngine.getSession();
        inboundWrapped = RxIo.allocateDirectByteBuffer(session.getPacketBufferSize());
        outboundWrapped = RxIo.allocateDirectByteBuffer(session.getPacketBufferSize());
        inboundUnwrappedAfterHandshake = ByteBuffer.allocate(session.getApplicationBufferSize());
        // Ensure that the handshake is executed only once
        this.handshakeCompletable =
                fromAction(sslEngine::beginHandshake).andThen(defer(this::doSingleHandshake).repeatUntil(this::isHandshakeCompleted))
                                                     .onErrorResumeNext(t -> error(compareAndSetCloseReason(t)))
                                                     .cache();
    }

    private Throwable compareAndSetCloseReason(Throwable throwable) {
        // The first reason wins, so every later failure reports the original cause.
        this.closeReason.compareAndSet(null, throwable);
        return closeReason.get();
    }

    /** Performs the SSL handshake if it has not been performed, otherwise, this method completes immediately. */
    public Completable handshake() {
        return handshakeCompletable;
    }

    private boolean isHandshakeCompleted() {
        return sslEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING;
    }

    private void runDelegatedTasks() {
        // Delegated tasks run on the calling thread and may block it.
        for (Runnable t = sslEngine.getDelegatedTask(); t != null; t = sslEngine.getDelegatedTask()) {
            t.run();
        }
    }

    /**
     * Performs one handshake step. The returned Completable does any socket I/O, and the caller
     * repeats until the status is NOT_HANDSHAKING.
     */
    private Completable doSingleHandshake() throws SSLException {
        try {
            switch (sslEngine.getHandshakeStatus()) {
                case NEED_TASK:
                    runDelegatedTasks();
                    break;
                case NEED_WRAP:
                    SSLEngineResult wrapResult = sslEngine.wrap(HANDSHAKE, outboundWrapped);
                    switch (wrapResult.getStatus()) {
                        case BUFFER_OVERFLOW:
                            // The step is not retried here; the next repetition wraps again into
                            // the larger buffer.
                            outboundWrapped = growPacketByteBufferIfNeeded(outboundWrapped);
                            return complete();
                        case OK:
                            // A wrap can produce no bytes, and then there is nothing to send.
                            if (outboundWrapped.position() > 0) {
                                outboundWrapped.flip();
                                // Cleared after the write so the next wrap starts at position 0.
                                return socket.write(outboundWrapped)
                                             .andThen(fromRunnable(outboundWrapped::clear));
                            }
                            return complete();
                        default:
                            throw new IllegalStateException("Unexpected SSL handshake wrap result: " + wrapResult);
                    }
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    // inboundWrapped stays in fill mode between calls. It is flipped to unwrap,
                    // then compacted so unconsumed bytes remain for the next attempt.
                    inboundWrapped.flip();
                    SSLEngineResult unwrapResult = sslEngine.unwrap(inboundWrapped, inboundUnwrappedAfterHandshake);
                    inboundWrapped.compact();
                    switch (unwrapResult.getStatus()) {
                        case BUFFER_OVERFLOW:
                            inboundUnwrappedAfterHandshake = growApplicationByteBufferIfNeeded(inboundUnwrappedAfterHandshake);
                            return complete();
                        case OK:
                            return complete();
                        case BUFFER_UNDERFLOW:
                            // The record is incomplete, so more bytes are read. socket.read may
                            // return a different buffer, which replaces the field.
                            inboundWrapped = growPacketByteBufferIfNeeded(inboundWrapped);
                            return socket.read(this::getInboundWrapped)
                                         .doOnSuccess(this::setInboundWrapped)
                                         .ignoreElement();
                        default:
                            throw new IllegalStateException("Unexpected SSL handshake unwrap result:" + unwrapResult);
                    }
                default:
                    break;
            }

            return complete();
        } catch (SSLException e) {
            // On a handshake failure the engine's closing records are flushed to the peer before
            // failing with the original exception.
            sslEngine.closeOutbound();
            while (!sslEngine.isOutboundDone()) {
                // Outbound is closed, so wrap emits only closing output; it loops until the engine
                // reports outbound done.
                final SSLEngineResult wrapResult = sslEngine.wrap(NOTIFY_CLOSE, outboundWrapped);
                if (wrapResult.getStatus() == BUFFER_OVERFLOW) {
                    outboundWrapped = growPacketByteBufferIfNeeded(outboundWrapped);
                }
            }

            return socket.write(outboundWrapped.flip())
                         .andThen(fromRunnable(outboundWrapped::clear))
                         .andThen(error(e));
        }
    }

    private ByteBuffer growPacketByteBufferIfNeeded(ByteBuffer buffer) {
        return growDirectByteBufferIfNeeded(buffer, sslEngine.getSession().getPacketBufferSize());
    }

    private ByteBuffer growApplicationByteBufferIfNeeded(ByteBuffer buffer) {
        return growHeapByteBufferIfNeeded(buffer, sslEngine.getSession().getApplicationBufferSize());
    }

    private ByteBuffer getInboundWrapped() {
        return inboundWrapped;
    }

    private void setInboundWrapped(ByteBuffer newInboundWrapped) {
        inboundWrapped = newInboundWrapped;
    }

    @Override
    public Single<ByteBuffer> read(Supplier<ByteBuffer> bufferSupplier) {
        // Reads wait for the handshake. Failures are recorded as the close reason, so the first
        // cause is reported consistently.
        return handshake().andThen(singleRead(() -> tryUnwrapPacket(bufferSupplier),
                                              socket.read(this::getInboundWrapped),
                                              p -> tryRead(bufferSupplier, p)))
                          .onErrorResumeNext(t -> Single.error(compareAndSetCloseReason(t)));
    }

    private Optional<ByteBuffer> tryRead(Supplier<ByteBuffer> bufferSupplier, ByteBuffer packet) throws SSLException {
        setInboundWrapped(packet);
        return Optional.ofNullable(tryUnwrapPacket(bufferSupplier));
    }

    private ByteBuffer tryUnwrapPacket(Supplier<ByteBuffer> bufferSupplier) throws SSLException {
        ByteBuffer readBuffer = bufferSupplier.get();
        if (readBuffer == null) {
            // A null from the supplier means a fresh buffer of the session's application size is
            // used.
            readBuffer = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
        }
        final int initialPosition = readBuffer.position();
        if (inboundUnwrappedAfterHandshake != null) {
            // Growing the read buffer based on the remaining bytes in the input buffer means that
            // the read buffer size must be the same or larger than the input application
            // buffer size of the SSL session.
            readBuffer = growHeapByteBufferIfNeeded(readBuffer, inboundUnwrappedAfterHandshake.position());
            readBuffer.put(inboundUnwrappedAfterHandshake.flip());
            inboundUnwrappedAfterHandshake = null;
        }
        for (;;) {
            // Once inbound is done, leftover wrapped bytes are discarded and no data is returned.
            if (sslEngine.isInboundDone()) { // Removing our close notification we could have already received the remote
                                             // close notification.
                inboundWrapped.clear();
                return null;
            }
            inboundWrapped.flip();
            SSLEngineResult unwrapResult = sslEngine.unwrap(inboundWrapped, readBuffer);
            inboundWrapped.compact();
            rejectRenegotiationAttempts(unwrapResult);
            switch (unwrapResult.getStatus()) {
                case BUFFER_OVERFLOW:
                    // Doubles the capacity, e.g. 16384 to 32768, and the loop unwraps again.
                    readBuffer = growHeapByteBufferIfNeeded(readBuffer, readBuffer.capacity() * 2);
                    break;
                case OK:
                    // An OK result with no plaintext loops to unwrap the next record.
                    if (readBuffer.position() > 0) {
                        return readBuffer;
                    }
                    break;
                case BUFFER_UNDERFLOW:
                    inboundWrapped = growPacketByteBufferIfNeeded(inboundWrapped);
                    // Data handed out from the handshake is returned now. Otherwise null tells the
                    // caller that more socket data is needed before anything can be returned.
                    return readBuffer.position() > initialPosition ? readBuffer : null;
                case CLOSED:
                    // We're closing the socket anyway, no need to tryOnComplete the inbound close notification
                    sslEngine.closeInbound();
                    // Echo the remote close notification unless we're already waiting for one from the other side.
                    if (!sslEngine.isOutboundDone()) {
                        // The echo is sent asynchronously and its failure is ignored.
                        write(NOTIFY_CLOSE).onErrorComplete().subscribe();
                    }
                    // Data unwrapped before the close record is still returned.
                    return readBuffer.position() > 0 ? readBuffer : null;
                default:
                    break;
            }
        }
    }

    private void rejectRenegotiationAttempts(SSLEngineResult engineResult) throws SSLException {
        // After the handshake, NEED_TASK means the peer started a new handshake. Its tasks are
        // run, then the connection is failed.
        if (engineResult.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
            runDelegatedTasks();
            throw new SSLException("Rejecting renegotiation attempt");
        }
    }

    /**
     * Write the specified packet to the socket.
     *
     * @param packet
     *            The packet to write which must be only read.
     */
    @Override
    public Completable write(ByteBuffer packet) {
        // Each write waits for the handshake. Its emitter completes once the batch holding the
        // packet reaches the socket.
        return handshake().andThen(create(subscriber -> writeQueue.submit(packet, subscriber)));
    }

    private void writePackets() {
        try {
            outboundWrapped.clear(); // Must clear before adding write packets to ensure enough space is allocated.
            final var drainedPackets = writeQueue.getDrainedPackets();
            final int drainedCount = writeQueue.getDrainedCount();
            // Allow only our close notification to the peer.
            for (int i = 0; i < drainedCount; i++) {
                // Matched by identity. Packets before the close marker are wrapped normally, and
                // later ones are never wrapped; onComplete fails them.
                if (drainedPackets[i] == NOTIFY_CLOSE) {
                    if (i > 0) {
                        wrapPackets(drainedPackets, 0, i);
                    }
                    sslEngine.closeOutbound(); // Trigger generation of a close notification.
                    wrapPackets(drainedPackets, i, 1);
                    socket.write(outboundWrapped.flip()).subscribe(writeCompletableObserver);
                    return;
                }
            }
            wrapPackets(drainedPackets, 0, drainedCount);
            socket.write(outboundWrapped.flip()).subscribe(writeCompletableObserver);
        } catch (SSLException e) {
            // A wrap failure is reported as if the socket write failed, which fails the whole
            // batch.
            writeCompletableObserver.onError(e);
        }
    }

    private void wrapPackets(ByteBuffer[] packets, int offset, int length) throws SSLException {
        int remaining = 0;
        final int end = offset + length;
        for (int i = offset; i < end; i++) {
            // This is only the plaintext total. Record overhead can still cause BUFFER_OVERFLOW,
            // which is handled below.
            remaining += packets[i].remaining();

        }
        outboundWrapped = growDirectByteBufferIfNeeded(outboundWrapped, remaining);
        do {
            // Wrap consumes from each packet's position, so the loop runs until every byte is
            // taken.
            SSLEngineResult wrapResult = sslEngine.wrap(packets, offset, length, outboundWrapped);
            rejectRenegotiationAttempts(wrapResult);
            remaining -= wrapResult.bytesConsumed();
            switch (wrapResult.getStatus()) {
                case BUFFER_OVERFLOW:
                    outboundWrapped = growPacketByteBufferIfNeeded(outboundWrapped);
                    break;
                case BUFFER_UNDERFLOW:
                    throw new IllegalStateException("Unexpected SSL write wrap result: " + wrapResult);
                case CLOSED:
                    // Once the engine is closed, the remaining plaintext is dropped.
                    return; // Already closing, ignore remaining buffers.
                case OK:
                    break;
            }
        } while (remaining > 0);
    }

    private final class WriteCompletableObserver implements CompletableObserver {
        @Override
        public void onSubscribe(Disposable d) {
            // N/A.
        }

        @Override
        public void onComplete() {
            // Notify the socket data packet subscribers of the socket write success.
            int drainedCount = writeQueue.getDrainedCount();
            final var drainedPackets = writeQueue.getDrainedPackets();
            for (int i = 0; i < drainedCount; i++) {
                final var packet = drainedPackets[i];
                boolean isCloseNotification = packet == NOTIFY_CLOSE;
                writeQueue.onComplete(i);
                if (isCloseNotification) {
                    // The remaining packets can never be sent so indicate to the subscriber that the socket has already been closed remotely.
                    final var t = compareAndSetCloseReason(REMOTE_CLOSE);
                    for (int j = i + 1; j < drainedCount; j++) {
                        writeQueue.tryOnError(j, t);
                    }
                    break;
                }
            }
            // Resume the write of the next batch of packets.
            writeQueue.finishWrite();
        }

        @Override
        public void onError(Throwable t) {
            // Notify the socket data subscribers of the SSL write failure.
            writeQueue.tryOnError(compareAndSetCloseReason(t));
        }
    }

    public SSLSession getSslSession() {
        return sslEngine.getSession();
    }

    @Override
    public Completable closeWithReason(Throwable reason) {
        return defer(() -> {
            // The reason is recorded first, so pending operations report it. The socket closes
            // only after the close notification write, whose failure is ignored.
            final var closeSocket = socket.closeWithReason(compareAndSetCloseReason(reason));

            return write(NOTIFY_CLOSE).onErrorComplete()
                                      .andThen(closeSocket);
        });
    }

    @Override
    public String toString() {
        String protocol = sslEngine.getSession().getProtocol();
        // The session reports "NONE" until the handshake has established a protocol.
        if (protocol.equals("NONE")) {
            protocol = "TLS handshaking";
        }
        return protocol + (sslEngine.getUseClientMode() ? " (client) [" : " (server) [") + socket + "]";
    }
}
