/*
 * Provides a TCP transport that uses blocking socket channels behind RxJava types. connect opens,
 * configures and connects a channel on the subscribing thread, and listen binds a server channel
 * whose accepts run on a dedicated single-thread executor. Each connected socket reads on its own
 * single-thread executor, and its writes go through a serialized queue that drains batches with
 * gathering writes. Live sockets sit in a shared identity set that a TimeoutScheduler polls,
 * closing any socket whose current write has passed its deadline. Closing a socket stores one
 * reason, sends a close notification unless the reason is a write timeout, then deregisters the
 * socket and closes its channel.
 */
package org.braledex.opendj.io.rx;

import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.SerialDisposable;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.TimeoutScheduler;
import org.braledex.util.Closeables;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;

/**
 * A TCP {@link RxTransport} implementation which makes use of synchronous IO
 * operations. Each socket has a dedicated "read" thread which blocks waiting
 * for data to read. The single socket server has a dedicated "accept" thread
 * which blocks waiting for a connection. Write requests are queued, then
 * handled in sequence on the caller's callback thread. As a result, TCP
 * back-pressure will prevent the write callback from being received quickly
 * until the write completes or times out.
 * <p>
 * The downside to this implementation is that it allocates one thread per
 * socket (including the server socket).
 */
final class SyncTcpRxTransport
    implements RxTransport<ByteBuffer, RxSocket<ByteBuffer>>, TimeoutScheduler.TimeoutEventListener {

    /**
     * Guards activeSockets, so the empty check and the scheduling or cancelling of the timeout
     * task happen atomically with each add or remove.
     */
    private final Object activeSocketsLock = new Object();
    /**
     * Uses identity comparison; a socket is held here from the end of its constructor until
     * finishClose deregisters it.
     */
    @GuardedBy("activeSocketsLock")
    private final Set<SyncTcpRxSocket> activeSockets = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The transport registers itself with this scheduler only while at least one socket is active,
     * and close() releases it.
     */
    private final TimeoutScheduler scheduler = new TimeoutScheduler(StaticUtils.DEFAULT_SCHEDULER.acquire(),
            Duration.duration(100, TimeUnit.MILLISECONDS));

    /** {@inheritDoc} */
    @Override
    public Single<RxSocket<ByteBuffer>> connect(final String host, final int port,
            final Options options) {
        // Nothing is opened until subscription, and each subscription opens its own channel
        // through connect0.
        return new Single<RxSocket<ByteBuffer>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super RxSocket<ByteBuffer>> subscriber) {
                connect0(host, port, options, subscriber);
            }
        };
    }

    /**
     * Runs on the subscribing thread and blocks for the whole connect; the SerialDisposable first
     * owns the raw channel and later the wrapping socket, so disposal always closes whichever
     * currently exists.
     */
    private void connect0(String host, int port, Options options,
            SingleObserver<? super RxSocket<ByteBuffer>> subscriber) {
        SerialDisposable disposable = new SerialDisposable();
        try {
            final SocketChannel socket = SocketChannel.open();
            // Registered before onSubscribe so that disposing during configuration or the blocking
            // connect closes the channel, which makes the pending call fail with an IOException.
            disposable.set(Disposable.fromAutoCloseable(socket));
            subscriber.onSubscribe(disposable);
            configureSocket(socket, options);

            try {
                socket.connect(new InetSocketAddress(host, port));
            } catch (final UnresolvedAddressException e) {
                // UnresolvedAddressException is unchecked, so it is turned into an IOException to
                // reach the handler below and be reported through onError.
                throw new UnknownHostException("Host '" + host + "' cannot be resolved");
            }

            // The default thread name is replaced by a client-specific one; any other configured
            // name is used as given.
            String name = options.get(LdapClients.SELECTOR_THREAD_NAME);
            if (name.equals(LdapClients.SELECTOR_THREAD_NAME.getDefaultValue())) {
                name = "SyncRx TCP Client";
            }

            final SyncTcpRxSocket syncTcpRxSocket = new SyncTcpRxSocket(socket, options, name);
            // replace returns false if the subscriber already disposed, and then disposes the new
            // wrapper itself, so a cancelled connect emits nothing.
            if (disposable.replace(Disposable.fromAutoCloseable(syncTcpRxSocket))) {
                subscriber.onSuccess(syncTcpRxSocket);
            }
        } catch (final IOException e) {
            // set(null) closes the channel and returns false when already disposed, so failures
            // caused by cancellation are not reported as errors.
            if (disposable.set(null)) {
                subscriber.onError(e);
            }
        }
    }

    /**
     * Shared by client connects and accepted server sockets; the channel is left in blocking mode,
     * which the read thread and gathering writes rely on.
     */
    private static void configureSocket(SocketChannel socket, Options options) throws IOException {
        socket
            .setOption(StandardSocketOptions.SO_REUSEADDR, options.get(LdapClients.SO_REUSE_ADDRESS))
            .setOption(StandardSocketOptions.TCP_NODELAY, options.get(LdapClients.TCP_NO_DELAY))
            .setOption(StandardSocketOptions.SO_KEEPALIVE, options.get(LdapClients.SO_KEEPALIVE))
            .setOption(StandardSocketOptions.SO_LINGER, options.get(LdapClients.SO_LINGER_IN_SECONDS))
            .configureBlocking(true);
    }

    /** {@inheritDoc} */
    @Override
    public RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> listen(final InetSocketAddress address,
            final Options options) throws IOException {
        // The address is bound immediately, so binding failures are thrown here rather than on
        // accept.
        return new SyncTcpRxServerSocket(address, options);
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Only the scheduler is released here, and any error while closing it is swallowed.
        Closeables.closeSilently(scheduler);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "Sync TCP";
    }

    /**
     * Schedules the timeout check only on the empty-to-non-empty transition, so a second socket
     * does not schedule a second task.
     */
    private void registerSocketForWriteTimeouts(final SyncTcpRxSocket socket) {
        synchronized (activeSocketsLock) {
            if (activeSockets.isEmpty()) {
                scheduler.scheduleAtFixedRate(this);
            }
            activeSockets.add(socket);
        }
    }

    /**
     * Cancels the timeout check once the last socket is removed; removing an absent socket is
     * harmless.
     */
    private void deregisterSocketForWriteTimeouts(final SyncTcpRxSocket socket) {
        synchronized (activeSocketsLock) {
            activeSockets.remove(socket);
            if (activeSockets.isEmpty()) {
                scheduler.removeScheduledTask(this);
            }
        }
    }

    /**
     * Collects expired sockets under the lock but closes them after releasing it, because closing
     * reaches deregisterSocketForWriteTimeouts, which would otherwise modify the set during
     * iteration. Idle sockets hold Long.MAX_VALUE and are never chosen; a write that started at
     * 1000 with a 500 ms timeout has deadline 1500 and is closed by a check at 1501.
     */
    @Override
    public boolean checkForTimeout(final long currentTime) {
        final List<SyncTcpRxSocket> socketsWithWriteTimeout = new ArrayList<>();
        synchronized (activeSocketsLock) {
            for (final SyncTcpRxSocket activeSocket : activeSockets) {
                if (activeSocket.nextWriteTimeoutMs < currentTime) {
                    socketsWithWriteTimeout.add(activeSocket);
                }
            }
        }
        // The WRITE_TIMEOUT_ERROR reason makes flush skip the close notification, so the close
        // does not wait behind the stuck write.
        Flowable.fromIterable(socketsWithWriteTimeout)
                .flatMapCompletable((socket) -> socket.closeWithReason(RxIo.WRITE_TIMEOUT_ERROR))
                .subscribe();
        return true;
    }

    @VisibleForTesting
    int getActiveSocketCount() {
        synchronized (activeSocketsLock) {
            return activeSockets.size();
        }
    }

    /**
     * One connected channel, with blocking reads on a private thread, writes serialized through
     * writeQueue and a close sequence that runs once.
     */
    private final class SyncTcpRxSocket implements RxSocket<ByteBuffer> {

        private final SocketChannel socket;
        private final InetSocketAddress localAddress;
        private final InetSocketAddress remoteAddress;
        private final String name;
        private final IntConsumer bytesReadProbe;
        private final IntConsumer bytesWrittenProbe;
        private final long writeTimeoutMs;
        private final int defaultBufferSize;
        private final ExecutorService readThread;
        /**
         * Holds the emitter of the single outstanding read; the read thread takes it back with
         * getAndSet(null) when the read finishes.
         */
        private final AtomicReference<SingleEmitter<ByteBuffer>> singleReadSubscriber = new AtomicReference<>();
        private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
        /**
         * A SingleSubject accepts only its first value, so the first close reason wins and later
         * reasons are ignored.
         */
        private final SingleSubject<Throwable> closeReason = SingleSubject.create();
        /**
         * cache() makes the flush and finishClose run once however many times closeWithReason is
         * subscribed, and onErrorComplete lets finishClose run even when the flush write fails.
         */
        private final Completable flushWriteQueueAndClose = closeReason
                .flatMapCompletable(this::flush)
                .onErrorComplete()
                .doOnComplete(this::finishClose)
                .cache();
        /**
         * Volatile because the writing thread sets it while the scheduler thread reads it in
         * checkForTimeout.
         */
        private volatile long nextWriteTimeoutMs = Long.MAX_VALUE; /* Initially inactive. */

        private SyncTcpRxSocket(final SocketChannel socket, final Options options,
                final String name) throws IOException {
            this.socket = socket;
            this.localAddress = (InetSocketAddress) socket.getLocalAddress();
            this.remoteAddress = (InetSocketAddress) socket.getRemoteAddress();
            this.name = name + " [" + HostPort.toString(localAddress)
                    + " -> " + HostPort.toString(remoteAddress) + "]";
            this.defaultBufferSize = options.get(LdapClients.BUFFER_SIZE);
            this.bytesReadProbe = options.get(LdapClients.PROBE_BYTES_READ);
            this.bytesWrittenProbe = options.get(LdapClients.PROBE_BYTES_WRITTEN);

            final Duration writeTimeout = options.get(LdapClients.WRITE_TIMEOUT);
            // Enabled timeouts are raised to at least 100 ms, so 30 ms becomes 100 ms; zero or
            // unlimited gives 0, which writePackets treats as no deadline.
            this.writeTimeoutMs = !writeTimeout.isZero() && !writeTimeout.isUnlimited() ?
                    Math.max(100, writeTimeout.to(TimeUnit.MILLISECONDS)) : 0;

            // The thread takes the socket's name, so this must follow the assignment of name.
            this.readThread = Executors.newSingleThreadExecutor(r -> new Thread(r, toString()));

            // Registering while nextWriteTimeoutMs is still Long.MAX_VALUE means the new socket
            // cannot be selected before its first write.
            registerSocketForWriteTimeouts(this);
        }

        @Override
        public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
            // Each subscription gets a new Reader, and the read itself starts only when
            // subscribed.
            return Single.create(new Reader(bufferSupplier));
        }

        private final class Reader implements SingleOnSubscribe<ByteBuffer> {

            private final Supplier<ByteBuffer> bufferSupplier;

            private Reader(final Supplier<ByteBuffer> bufferSupplier) {
                this.bufferSupplier = bufferSupplier;
            }

            @Override
            public void subscribe(final SingleEmitter<ByteBuffer> subscriber) {
                // FIXME: support multiple pending read requests.
                RxIo.checkAndSetSubscriber(singleReadSubscriber, subscriber);
                try {
                    // The blocking read runs on the socket's own thread, not the subscriber's.
                    readThread.submit(this::readPacket);
                } catch (final RejectedExecutionException e) {
                    // Rejection happens once finishClose has shut the executor down, after a close
                    // reason was stored, so getCloseReason has a value; the slot is cleared so a
                    // later read can register.
                    singleReadSubscriber.set(null);
                    subscriber.tryOnError(getCloseReason());
                }
            }

            private void readPacket() {
                try {
                    // A null buffer from the supplier means a direct buffer of the configured
                    // default size is allocated instead.
                    ByteBuffer readBuffer = bufferSupplier.get();
                    if (readBuffer == null) {
                        readBuffer = RxIo.allocateDirectByteBuffer(defaultBufferSize);
                    }
                    final int bytesRead = socket.read(readBuffer);
                    // A negative count signals end of stream from the peer.
                    if (bytesRead < 0) { /* Closed by remote peer. */
                        // The close starts before the error is emitted so getCloseReason has a
                        // value; if the socket was already closed for another reason, that earlier
                        // reason is reported.
                        closeWithReason(RxSocket.REMOTE_CLOSE).subscribe();
                        singleReadSubscriber.getAndSet(null).tryOnError(getCloseReason());
                    } else {
                        bytesReadProbe.accept(bytesRead);
                        // The buffer is handed over as filled by the read, with its position after
                        // the data and without flipping.
                        singleReadSubscriber.getAndSet(null).onSuccess(readBuffer);
                    }
                } catch (final IOException e) {
                    /* Closed locally. */
                    closeWithReason(RxSocket.REMOTE_CLOSE).subscribe();
                    // When the channel was closed locally first, the close reason is already set,
                    // so the local reason is reported rather than REMOTE_CLOSE.
                    singleReadSubscriber.getAndSet(null).tryOnError(getCloseReason());
                }
            }
        }

        @Override
        public Completable write(final ByteBuffer packet) {
            // Completion is signalled by the queue once the packet's batch has been fully written,
            // so back-pressure delays this callback.
            return Completable.create(subscriber -> writeQueue.submit(packet, subscriber));
        }

        private void writePackets() {
            // Side effects:
            // - sets the next write timeout
            // - notifies all completable subscribers on completion
            // - handles IO exceptions
            final int drainedCount = writeQueue.getDrainedCount();
            final ByteBuffer[] packets = writeQueue.getDrainedPackets();

            try {
                // The deadline is set before the blocking write so that checkForTimeout can close
                // the channel while it is stuck, which makes the write throw.
                nextWriteTimeoutMs = writeTimeoutMs > 0 ? scheduler.now() + writeTimeoutMs : Long.MAX_VALUE;

                boolean hasRemaining;
                do {
                    // A gathering write can write only part of the batch, so it repeats until no
                    // drained packet has bytes remaining.
                    final long bytesWritten = socket.write(packets, 0, drainedCount);
                    // Each pass reports only the bytes that pass wrote.
                    bytesWrittenProbe.accept((int) bytesWritten);
                    hasRemaining = false;
                    for (int i = 0; i < drainedCount; i++) {
                        hasRemaining |= packets[i].hasRemaining();
                    }
                } while (hasRemaining);

                nextWriteTimeoutMs = Long.MAX_VALUE; /* Disabled. */
                writeQueue.onComplete();
            } catch (final IOException e) {
                closeWithReason(RxSocket.REMOTE_CLOSE).subscribe();
                // The error handed to the queue is whatever reason closed the socket first, not
                // necessarily REMOTE_CLOSE.
                writeQueue.tryOnError(getCloseReason());
            }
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
            // The reason is recorded when the returned Completable is subscribed, not when this
            // method is called.
            return Completable.defer(() -> {
                closeReason.onSuccess(reason);
                return flushWriteQueueAndClose;
            });
        }

        /**
         * The close notification goes through the write queue, so it is sent after packets queued
         * earlier.
         */
        private CompletableSource flush(final Throwable t) {
            // If the socket has been closed because of a write/linger timeout
            // then we cannot attempt to write anything since it will queue up
            // and never get a timeout.
            return t == RxIo.WRITE_TIMEOUT_ERROR
                    ? Completable.complete()
                    : write(RxIo.NOTIFY_CLOSE);
        }

        /**
         * Runs once via the cached completable, after the flush finishes or fails.
         */
        private void finishClose() {
            deregisterSocketForWriteTimeouts(this);
            try {
                // Shutting down output first sends the end of stream to the peer before the
                // channel is closed.
                socket.shutdownOutput();
            } catch (final IOException e) {
                // Ignore - we cannot do anything about this.
            }
            Closeables.closeSilently(socket);
            // Closing the channel makes any blocked read fail, and the shut-down executor rejects
            // later reads.
            readThread.shutdown();
        }

        private Throwable getCloseReason() {
            // Only valid once a close reason has been stored; otherwise the null check throws.
            return Objects.requireNonNull(closeReason.getValue());
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Listening socket whose accepts run one at a time on a dedicated thread, each producing a
     * SyncTcpRxSocket.
     */
    private final class SyncTcpRxServerSocket implements RxServerSocket<ByteBuffer,
            RxSocket<ByteBuffer>> {

        private final ServerSocketChannel serverSocket;
        private final InetSocketAddress localAddress;
        private final String name;
        private final AtomicBoolean isClosed = new AtomicBoolean();
        private final ExecutorService acceptThread;
        private final AtomicReference<SingleEmitter<RxSocket<ByteBuffer>>> singleAcceptSubscriber =
                new AtomicReference<>();

        /**
         * Volatile because setOptions may replace it while the accept thread reads it.
         */
        private volatile Options options;

        private SyncTcpRxServerSocket(final InetSocketAddress address,
                final Options options) throws IOException {
            this.serverSocket = ServerSocketChannel.open();
            this.options = Options.copyOf(options);
            try {
                serverSocket.configureBlocking(true);
                serverSocket.setOption(
                        StandardSocketOptions.SO_REUSEADDR,
                        options.get(LdapClients.SO_REUSE_ADDRESS));
                // The backlog comes from the server options, while SO_REUSEADDR comes from the
                // client option key.
                serverSocket.bind(address, options.get(LdapServer.CONNECT_MAX_BACKLOG));
                this.localAddress = (InetSocketAddress) serverSocket.getLocalAddress();
            } catch (final IOException e) {
                Closeables.closeSilently(serverSocket);
                throw e;
            }

            String name = options.get(LdapClients.SELECTOR_THREAD_NAME);
            if (name.equals(LdapClients.SELECTOR_THREAD_NAME.getDefaultValue())) {
                name = "SyncRx TCP Server " + HostPort.toString(localAddress);
            }
            this.name = name;

            // The thread is named after the server name, which must already be set.
            this.acceptThread = Executors.newSingleThreadExecutor(r -> new Thread(r, toString()));
        }

        @Override
        public Single<RxSocket<ByteBuffer>> accept() {
            return Single.create(this::acceptSocket);
        }

        private void acceptSocket(SingleEmitter<RxSocket<ByteBuffer>> subscriber) {
            RxIo.checkAndSetSubscriber(singleAcceptSubscriber, subscriber);
            try {
                acceptThread.submit(this::acceptSocket0);
            } catch (final RejectedExecutionException e) {
                // The executor is only shut down by close(), so a rejection while not closed is a
                // broken state.
                Reject.rejectStateIfTrue(!isClosed.get(), "Accept thread shutdown, but socket not closed");
                singleAcceptSubscriber.set(null);
                subscriber.tryOnError(RxSocket.LOCAL_CLOSE);
            }
        }

        private void acceptSocket0() {
            final SocketChannel socket;
            try {
                // Blocks the accept thread until a connection arrives or close() closes the
                // channel.
                socket = serverSocket.accept();
            } catch (final IOException e) {
                // A failure after close() is reported to the subscriber as LOCAL_CLOSE, any other as is.
                singleAcceptSubscriber.getAndSet(null).tryOnError(isClosed.get() ? RxSocket.LOCAL_CLOSE : e);
                return;
            }

            // The pending emitter is taken only after a successful accept, freeing the slot for
            // the next accept call.
            final SingleEmitter<RxSocket<ByteBuffer>> s = singleAcceptSubscriber.getAndSet(null);
            try {
                configureSocket(socket, options);
                // Accepted sockets use the options current at this moment, and the server name as
                // their name prefix.
                s.onSuccess(new SyncTcpRxSocket(socket, options, name));
            } catch (final IOException e) {
                Closeables.closeSilently(socket);
                s.tryOnError(e);
            }
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return localAddress;
        }

        @Override
        public boolean setOptions(final Options newOptions) {
            // New options affect only connections accepted afterwards.
            options = Options.copyOf(newOptions);
            return true;
        }

        @Override
        public Options getOptions() {
            return Options.copyOf(options);
        }

        @Override
        public void close() {
            // The compare-and-set makes close run once, and isClosed is set before the channel
            // closes so a blocked accept reports LOCAL_CLOSE.
            if (isClosed.compareAndSet(false, true)) {
                Closeables.closeSilently(serverSocket);
                acceptThread.shutdown();
            }
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return name;
        }

    }
}
