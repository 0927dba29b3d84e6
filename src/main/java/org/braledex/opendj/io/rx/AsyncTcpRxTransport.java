/*
 * Implements a reactive TCP transport on asynchronous NIO channels, all of which share the one
 * channel group built by the constructor. connect and the server socket's accept each wrap one
 * channel operation in a Single and hand the connected channel to AsyncTcpRxSocket, which then
 * owns it. That socket issues one channel read per read subscription and passes written packets
 * through a SerializedWriteQueue, which drives gathering writes. Every read or write failure is
 * routed into closeWithReason. The first close reason is kept in a SingleSubject and starts one
 * cached flush-then-close sequence, and failed reads and writes report that first reason.
 */
package org.braledex.opendj.io.rx;

import com.braledex.opendj.util.HostPort;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.util.Closeables;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;

/**
 * A TCP {@link RxTransport} based on {@link AsynchronousSocketChannel}s, running on a channel
 * group of its own. Its sockets behave like those of the synchronous TCP transport: same
 * options, {@link RxSocket#REMOTE_CLOSE} at end of stream, writes serialized through a
 * {@link SerializedWriteQueue} and bounded by the write timeout, flush then close.
 */
final class AsyncTcpRxTransport implements RxTransport<ByteBuffer, RxSocket<ByteBuffer>> {
    /**
     * Shared by every channel this transport and its server sockets open; close shuts it down.
     */
    private final AsynchronousChannelGroup group;

    /**
     * Creates the transport and its channel group, whose threads are named after
     * {@link LdapClients#SELECTOR_THREAD_NAME}.
     *
     * @param options
     *            The transport options.
     */
    AsyncTcpRxTransport(final Options options) {
        // When the option is left at its default value, threads get a transport-specific name
        // instead, and any other configured name is kept.
        String name = options.get(LdapClients.SELECTOR_THREAD_NAME);
        if (name.equals(LdapClients.SELECTOR_THREAD_NAME.getDefaultValue())) {
            name = "AsyncRx TCP";
        }
        final String threadName = name;
        // Numbers threads from 1 over the pool's lifetime, e.g. "AsyncRx TCP 1", then "AsyncRx TCP
        // 2".
        final AtomicInteger threadCount = new AtomicInteger();
        try {
            // A cached pool with an initial size of 1; the daemon threads do not keep the JVM
            // alive.
            this.group = AsynchronousChannelGroup.withCachedThreadPool(Executors.newCachedThreadPool(r -> {
                final Thread thread = new Thread(r, threadName + " " + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }), 1);
        } catch (final IOException e) {
            // The checked failure becomes unchecked, so no transport exists without a group.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Single<RxSocket<ByteBuffer>> connect(final String host, final int port, final Options options) {
        // Single.create runs this body once per subscription, so each subscriber opens its own
        // channel.
        return Single.create(emitter -> {
            final AsynchronousSocketChannel channel = AsynchronousSocketChannel.open(group);
            // Set once the socket has taken over the channel, so that the cancel action no longer
            // closes it.
            final AtomicBoolean isConnected = new AtomicBoolean();
            // Disposing before the connection is made closes the channel, which ends the connect.
            emitter.setCancellable(() -> {
                if (!isConnected.get()) {
                    Closeables.closeSilently(channel);
                }
            });
            try {
                configureSocket(channel, options);
                channel.connect(new InetSocketAddress(host, port), null, new CompletionHandler<Void, Void>() {
                    @Override
                    public void completed(final Void result, final Void attachment) {
                        try {
                            // If reading the addresses fails, the catch below closes the channel
                            // and reports the error.
                            final AsyncTcpRxSocket socket = new AsyncTcpRxSocket(channel, options);
                            // The socket now owns the channel, which success must not close.
                            isConnected.set(true);
                            // A subscriber that disposed while connecting gets nothing; the new
                            // socket is closed instead, which runs its usual flush and close.
                            if (emitter.isDisposed()) {
                                socket.close();
                            } else {
                                emitter.onSuccess(socket);
                            }
                        } catch (final IOException e) {
                            Closeables.closeSilently(channel);
                            emitter.tryOnError(e);
                        }
                    }

                    @Override
                    public void failed(final Throwable t, final Void attachment) {
                        // tryOnError also disposes the emitter, which runs the cancel action and
                        // so closes the still-unconnected channel.
                        emitter.tryOnError(t);
                    }
                });
            } catch (final UnresolvedAddressException e) {
                // The unchecked resolution failure is turned into an UnknownHostException that
                // names the host.
                emitter.tryOnError(new UnknownHostException("Host '" + host + "' cannot be resolved"));
            }
        });
    }

    /**
     * Used for both connected and accepted channels, with values read from the given options.
     */
    private static void configureSocket(final AsynchronousSocketChannel channel, final Options options)
            throws IOException {
        // SO_LINGER_IN_SECONDS is not applied: asynchronous channels do not support SO_LINGER.
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, options.get(LdapClients.SO_REUSE_ADDRESS))
               .setOption(StandardSocketOptions.TCP_NODELAY, options.get(LdapClients.TCP_NO_DELAY))
               .setOption(StandardSocketOptions.SO_KEEPALIVE, options.get(LdapClients.SO_KEEPALIVE));
    }

    @Override
    public RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> listen(final InetSocketAddress address,
            final Options options) throws IOException {
        // Each call binds a new server channel in this transport's group, and bind failures
        // surface as IOException.
        return new AsyncTcpRxServerSocket(address, options);
    }

    /** Shuts the channel group down; it ends once its open channels are closed. */
    @Override
    public void close() {
        group.shutdown();
    }

    @Override
    public String toString() {
        return "Async TCP";
    }

    /**
     * Owns exactly one connected channel and is created only after connect or accept completes.
     */
    private final class AsyncTcpRxSocket implements RxSocket<ByteBuffer> {
        private final AsynchronousSocketChannel channel;
        private final InetSocketAddress localAddress;
        private final InetSocketAddress remoteAddress;
        private final IntConsumer bytesReadProbe;
        private final IntConsumer bytesWrittenProbe;
        private final long writeTimeoutMs;
        private final int defaultBufferSize;
        /**
         * The queue is given writePackets() as its write action and is completed or failed from
         * the channel's write callbacks.
         */
        private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
        /**
         * A SingleSubject accepts only one value and ignores later ones, which is how the first
         * close reason is kept.
         */
        private final SingleSubject<Throwable> closeReason = SingleSubject.create();
        /** Runs once, for the first close reason: flush, then close the channel. */
        private final Completable flushWriteQueueAndClose = closeReason
                .flatMapCompletable(this::flush)
                .onErrorComplete()
                .doOnComplete(this::finishClose)
                .cache();

        /**
         * Both addresses are read once here, so the getters keep working after the channel is
         * closed.
         */
        private AsyncTcpRxSocket(final AsynchronousSocketChannel channel, final Options options) throws IOException {
            this.channel = channel;
            this.localAddress = (InetSocketAddress) channel.getLocalAddress();
            this.remoteAddress = (InetSocketAddress) channel.getRemoteAddress();
            this.defaultBufferSize = options.get(LdapClients.BUFFER_SIZE);
            this.bytesReadProbe = options.get(LdapClients.PROBE_BYTES_READ);
            this.bytesWrittenProbe = options.get(LdapClients.PROBE_BYTES_WRITTEN);
            // Example: 50 ms becomes 100, 2 s becomes 2000, and a zero or unlimited timeout
            // becomes 0.
            final Duration writeTimeout = options.get(LdapClients.WRITE_TIMEOUT);
            // As for the synchronous transport: at least 100 ms, and 0 (none) when zero or unlimited.
            this.writeTimeoutMs = !writeTimeout.isZero() && !writeTimeout.isUnlimited()
                    ? Math.max(100, writeTimeout.to(TimeUnit.MILLISECONDS)) : 0;
        }

        @Override
        public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
            // Each subscription issues one channel read; the channel allows only one pending read,
            // so a second read subscribed before the first finishes fails with
            // ReadPendingException.
            return Single.create(emitter -> {
                // The supplier may be absent or may return null; in either case a direct buffer of
                // the configured size is used.
                ByteBuffer buffer = bufferSupplier != null ? bufferSupplier.get() : null;
                if (buffer == null) {
                    buffer = RxIo.allocateDirectByteBuffer(defaultBufferSize);
                }
                channel.read(buffer, buffer, new CompletionHandler<Integer, ByteBuffer>() {
                    @Override
                    public void completed(final Integer bytesRead, final ByteBuffer readBuffer) {
                        // A negative count means end of stream, while zero is passed on as a
                        // successful empty read.
                        if (bytesRead < 0) {
                            failRead(emitter);
                        } else {
                            bytesReadProbe.accept(bytesRead);
                            emitter.onSuccess(readBuffer);
                        }
                    }

                    @Override
                    public void failed(final Throwable t, final ByteBuffer readBuffer) {
                        // Any read failure, a closed channel for example, is handled like end of
                        // stream.
                        failRead(emitter);
                    }
                });
            });
        }

        private void failRead(final SingleEmitter<ByteBuffer> emitter) {
            // Closing first guarantees a close reason; an earlier reason wins.
            closeWithReason(RxSocket.REMOTE_CLOSE).subscribe();
            emitter.tryOnError(getCloseReason());
        }

        @Override
        public Completable write(final ByteBuffer packet) {
            // Nothing is queued until subscription, and completing or failing the subscriber is
            // left to the queue.
            return Completable.create(subscriber -> writeQueue.submit(packet, subscriber));
        }

        private void writePackets() {
            final ByteBuffer[] packets = writeQueue.getDrainedPackets();
            final int drainedCount = writeQueue.getDrainedCount();
            writePackets(packets, drainedCount);
        }

        /**
         * Gathering write of the first drainedCount buffers, bounded by the write timeout.
         */
        private void writePackets(final ByteBuffer[] packets, final int drainedCount) {
            try {
                channel.write(packets, 0, drainedCount, writeTimeoutMs, TimeUnit.MILLISECONDS, null,
                        new CompletionHandler<Long, Void>() {
                            @Override
                            public void completed(final Long bytesWritten, final Void attachment) {
                                bytesWrittenProbe.accept(bytesWritten.intValue());
                                // A partial write leaves bytes remaining, so the same range is
                                // written again; buffers that are already empty add nothing, and
                                // each retry starts a new timeout. Only when every buffer is empty
                                // is the queue told that the batch is done.
                                for (int i = 0; i < drainedCount; i++) {
                                    if (packets[i].hasRemaining()) {
                                        writePackets(packets, drainedCount);
                                        return;
                                    }
                                }
                                writeQueue.onComplete();
                            }

                            @Override
                            public void failed(final Throwable t, final Void attachment) {
                                failWrite(t);
                            }
                        });
            } catch (final RuntimeException e) {
                // For example the channel is already closed, or the group is shut down.
                failWrite(e);
            }
        }

        /**
         * A timeout maps to the write-timeout reason, which makes flush skip its final write; any
         * other failure counts as a remote close, unless a reason was already set.
         */
        private void failWrite(final Throwable t) {
            closeWithReason(t instanceof InterruptedByTimeoutException
                    ? RxIo.WRITE_TIMEOUT_ERROR : RxSocket.REMOTE_CLOSE).subscribe();
            // Fails the pending writes with whichever close reason was set first.
            writeQueue.tryOnError(getCloseReason());
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return localAddress;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return remoteAddress;
        }

        @Override
        public Completable closeWithReason(final Throwable reason) {
            // Deferred so the reason is offered only on subscription; the first subscribed reason
            // wins, and every caller gets the same cached completable.
            return Completable.defer(() -> {
                closeReason.onSuccess(reason);
                return flushWriteQueueAndClose;
            });
        }

        private CompletableSource flush(final Throwable t) {
            // After a write timeout the channel cannot be written any more.
            return t == RxIo.WRITE_TIMEOUT_ERROR ? Completable.complete() : write(RxIo.NOTIFY_CLOSE);
        }

        private void finishClose() {
            try {
                // Shutting down output first signals end of stream to the peer before the channel
                // is closed.
                channel.shutdownOutput();
            } catch (final IOException | RuntimeException e) {
                // Ignore - the channel is closed anyway.
            }
            Closeables.closeSilently(channel);
        }

        private Throwable getCloseReason() {
            // Callers subscribe to closeWithReason just before this, which sets the subject's
            // value synchronously, so a value is present.
            return Objects.requireNonNull(closeReason.getValue());
        }

        @Override
        public String toString() {
            return "Async TCP [" + HostPort.toString(localAddress) + " -> " + HostPort.toString(remoteAddress) + "]";
        }
    }

    private final class AsyncTcpRxServerSocket implements RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> {
        private final AsynchronousServerSocketChannel serverChannel;
        private final InetSocketAddress localAddress;
        /**
         * Volatile, so accept picks up options replaced by setOptions on another thread.
         */
        private volatile Options options;

        private AsyncTcpRxServerSocket(final InetSocketAddress address, final Options options) throws IOException {
            this.options = Options.copyOf(options);
            this.serverChannel = AsynchronousServerSocketChannel.open(group);
            try {
                serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, options.get(LdapClients.SO_REUSE_ADDRESS));
                // The backlog comes from the server options, and the bound address is read back so
                // that port 0 reports the port actually chosen.
                serverChannel.bind(address, options.get(LdapServer.CONNECT_MAX_BACKLOG));
                this.localAddress = (InetSocketAddress) serverChannel.getLocalAddress();
            } catch (final IOException e) {
                // A failed option or bind closes the channel before the exception is rethrown.
                Closeables.closeSilently(serverChannel);
                throw e;
            }
        }

        @Override
        public Single<RxSocket<ByteBuffer>> accept() {
            return Single.create(emitter -> {
                try {
                    // One accept per subscription; a concurrent second accept makes the channel
                    // throw AcceptPendingException, which the catch below reports.
                    serverChannel.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {
                        @Override
                        public void completed(final AsynchronousSocketChannel channel, final Void attachment) {
                            try {
                                // Reads the volatile field once, so the channel configuration and
                                // the socket use the same options.
                                final Options socketOptions = options;
                                configureSocket(channel, socketOptions);
                                emitter.onSuccess(new AsyncTcpRxSocket(channel, socketOptions));
                            } catch (final IOException e) {
                                Closeables.closeSilently(channel);
                                emitter.tryOnError(e);
                            }
                        }

                        @Override
                        public void failed(final Throwable t, final Void attachment) {
                            // A failure once the channel is closed is reported as LOCAL_CLOSE, as by
                            // the sync transport, and any other as is.
                            emitter.tryOnError(serverChannel.isOpen() ? t : RxSocket.LOCAL_CLOSE);
                        }
                    });
                } catch (final RuntimeException e) {
                    // A failure when starting the accept is mapped the same way as an asynchronous
                    // failure.
                    emitter.tryOnError(serverChannel.isOpen() ? e : RxSocket.LOCAL_CLOSE);
                }
            });
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return localAddress;
        }

        @Override
        public boolean setOptions(final Options newOptions) {
            // Affects only sockets accepted afterwards, and always reports success.
            options = Options.copyOf(newOptions);
            return true;
        }

        @Override
        public Options getOptions() {
            return Options.copyOf(options);
        }

        @Override
        public void close() {
            // Closing the channel fails any pending accept, which then reports LOCAL_CLOSE.
            Closeables.closeSilently(serverChannel);
        }

        @Override
        public String toString() {
            return "Async TCP server " + HostPort.toString(localAddress);
        }
    }
}
