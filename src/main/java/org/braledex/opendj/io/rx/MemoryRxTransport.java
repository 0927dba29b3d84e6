/*
 * An in-memory transport: each instance maps listening addresses to server sockets, and a connect
 * pairs two socket ends, returning one to the caller and giving the other to a waiting accept or
 * to a backlog. Ports for port-0 listens and for client ends come from one counter that cycles
 * from 50000 to 65535. Each socket end keeps its own message queue and waiting readers under its
 * monitor. A write lands in the peer's queue or completes a peer reader at once, and closing one
 * end marks its peer with REMOTE_CLOSE. Emitters are completed outside the monitors.
 */
package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.util.Options;

/**
 * An in-memory transport. Each instance has its own registry of listening addresses. Connected
 * sockets pass messages to each other by reference.
 *
 * @param <M>
 *            The type of message exchanged by the sockets.
 */
public final class MemoryRxTransport<M> implements RxTransport<M, RxSocket<M>> {
    /** Ports given to sockets which need a free one, e.g. 50000, 50001... */
    private static final int FIRST_FREE_PORT = 50000;

    /**
     * A ConcurrentHashMap, so putIfAbsent makes binding atomic: when two listens race for one
     * address, exactly one is registered.
     */
    private final Map<InetSocketAddress, MemoryServerSocket> serverSockets = new ConcurrentHashMap<>();
    private final AtomicInteger nextFreePort = new AtomicInteger(FIRST_FREE_PORT);

    /** Creates an in-memory transport with no listening address. */
    public MemoryRxTransport() {
        // Nothing to do.
    }

    @Override
    public Single<RxSocket<M>> connect(final String host, final int port, final Options options) {
        // The lookup runs at subscription, so each subscription makes a new connection, and the
        // ConnectException reaches the subscriber as an error.
        return Single.fromCallable(() -> {
            final InetSocketAddress address = new InetSocketAddress(host, port);
            MemoryServerSocket serverSocket = serverSockets.get(address);
            if (serverSocket == null) {
                // A server listening on the wildcard address accepts connections to any address.
                serverSocket = serverSockets.get(new InetSocketAddress(port));
            }
            if (serverSocket == null) {
                throw new ConnectException("Connection refused: nothing listens on " + address);
            }
            return serverSocket.connect();
        });
    }

    @Override
    public RxServerSocket<M, RxSocket<M>> listen(final InetSocketAddress address, final Options options)
            throws IOException {
        // A fixed port is bound as given; if it is taken, the new server socket is dropped without
        // ever being registered.
        if (address.getPort() != 0) {
            final MemoryServerSocket serverSocket = new MemoryServerSocket(address, options);
            if (serverSockets.putIfAbsent(address, serverSocket) != null) {
                throw new BindException("Address already in use: " + address);
            }
            return serverSocket;
        }
        // For port 0, successive counter values are tried until an address is free in the map.
        for (;;) {
            final InetSocketAddress freeAddress = new InetSocketAddress(address.getAddress(), nextFreePort());
            final MemoryServerSocket serverSocket = new MemoryServerSocket(freeAddress, options);
            if (serverSockets.putIfAbsent(freeAddress, serverSocket) == null) {
                return serverSocket;
            }
        }
    }

    private int nextFreePort() {
        // getAndUpdate returns the current port and then advances it; after 65535 is handed out,
        // the next is 50000. Client ends in connect draw from the same counter, so listen ports
        // skip values used by clients.
        return nextFreePort.getAndUpdate(port -> port < 65535 ? port + 1 : FIRST_FREE_PORT);
    }

    /**
     * Does nothing: the transport may be shared, so server sockets are closed by their owners.
     */
    @Override
    public void close() {
        // Nothing to release.
    }

    @Override
    public String toString() {
        return "Memory";
    }

    /** A listening in-memory socket. Connections wait in a backlog until they are accepted. */
    private final class MemoryServerSocket implements RxServerSocket<M, RxSocket<M>> {
        private final InetSocketAddress address;
        @GuardedBy("this")
        private final Queue<MemoryRxSocket> backlog = new ArrayDeque<>();
        @GuardedBy("this")
        private final Queue<SingleEmitter<RxSocket<M>>> acceptors = new ArrayDeque<>();
        @GuardedBy("this")
        private boolean isClosed;
        /**
         * Volatile, so a setOptions on one thread is seen by getOptions on another without the
         * monitor.
         */
        private volatile Options options;

        private MemoryServerSocket(final InetSocketAddress address, final Options options) {
            this.address = address;
            this.options = Options.copyOf(options);
        }

        /**
         * Both ends are built and linked before either is published under the lock, so the
         * accepted end can be written to at once. The oldest waiting accept gets the server end;
         * with none waiting, it joins the backlog.
         */
        private RxSocket<M> connect() throws ConnectException {
            final InetSocketAddress clientAddress =
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), nextFreePort());
            final MemoryRxSocket clientSocket = new MemoryRxSocket(clientAddress, address);
            final MemoryRxSocket serverSocket = new MemoryRxSocket(address, clientAddress);
            clientSocket.peer = serverSocket;
            serverSocket.peer = clientSocket;
            final SingleEmitter<RxSocket<M>> acceptor;
            synchronized (this) {
                if (isClosed) {
                    throw new ConnectException("Connection refused: " + address + " is closed");
                }
                acceptor = acceptors.poll();
                if (acceptor == null) {
                    backlog.add(serverSocket);
                }
            }
            if (acceptor != null) {
                // Completed outside the lock, so subscriber code never runs while this monitor is
                // held.
                acceptor.onSuccess(serverSocket);
            }
            return clientSocket;
        }

        @Override
        public Single<RxSocket<M>> accept() {
            // Each subscription takes one backlog socket or waits. On a closed server it fails
            // with LOCAL_CLOSE, even if connections were pending before the close.
            return Single.create(emitter -> {
                final MemoryRxSocket socket;
                synchronized (this) {
                    if (isClosed) {
                        socket = null;
                    } else {
                        socket = backlog.poll();
                        if (socket == null) {
                            acceptors.add(emitter);
                            // Without this, a disposed accept would stay queued, and a later
                            // connect would hand its socket to a dead emitter instead of the
                            // backlog.
                            emitter.setCancellable(() -> removeAcceptor(emitter));
                            return;
                        }
                    }
                }
                if (socket != null) {
                    emitter.onSuccess(socket);
                } else {
                    // tryOnError does not pass the error to RxJava's global handler when the
                    // subscriber has already disposed.
                    emitter.tryOnError(RxSocket.LOCAL_CLOSE);
                }
            });
        }

        private synchronized void removeAcceptor(final SingleEmitter<RxSocket<M>> emitter) {
            acceptors.remove(emitter);
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return address;
        }

        @Override
        public boolean setOptions(final Options newOptions) {
            options = Options.copyOf(newOptions);
            return true;
        }

        @Override
        public Options getOptions() {
            return Options.copyOf(options);
        }

        @Override
        public void close() {
            final Queue<MemoryRxSocket> pendingSockets;
            final Queue<SingleEmitter<RxSocket<M>>> pendingAcceptors;
            synchronized (this) {
                // The method is idempotent; only the first call unregisters the server and drains
                // its queues.
                if (isClosed) {
                    return;
                }
                isClosed = true;
                // The queues are copied under the lock and processed after it, so a concurrent
                // connect sees isClosed and no backlog entry is lost.
                pendingSockets = new ArrayDeque<>(backlog);
                pendingAcceptors = new ArrayDeque<>(acceptors);
                backlog.clear();
                acceptors.clear();
            }
            // The two-argument remove only removes the mapping if it still points to this server.
            serverSockets.remove(address, this);
            // Connections never accepted are closed, so their client ends do not wait forever.
            pendingSockets.forEach(RxSocket::close);
            pendingAcceptors.forEach(acceptor -> acceptor.tryOnError(RxSocket.LOCAL_CLOSE));
        }

        @Override
        public String toString() {
            return "Memory server " + address;
        }
    }

    /** One end of an in-memory connection. */
    private final class MemoryRxSocket implements RxSocket<M> {
        private final InetSocketAddress localAddress;
        private final InetSocketAddress remoteAddress;
        /**
         * Set once in connect, before either end is handed out.
         */
        private volatile MemoryRxSocket peer;
        @GuardedBy("this")
        private final Queue<M> messages = new ArrayDeque<>();
        @GuardedBy("this")
        private final Queue<SingleEmitter<M>> readers = new ArrayDeque<>();
        @GuardedBy("this")
        private Throwable closeReason;

        private MemoryRxSocket(final InetSocketAddress localAddress, final InetSocketAddress remoteAddress) {
            this.localAddress = localAddress;
            this.remoteAddress = remoteAddress;
        }

        @Override
        public Single<M> read(final Supplier<M> bufferSupplier) {
            // A queued message is returned before any close reason, so messages delivered before a
            // close can still be read. The error only comes once the queue is empty. The supplier
            // is unused, and messages pass by reference.
            return Single.create(emitter -> {
                final M message;
                final Throwable error;
                synchronized (this) {
                    message = messages.poll();
                    error = closeReason;
                    if (message == null && error == null) {
                        readers.add(emitter);
                        // Removing the emitter on dispose keeps deliver from handing a message to
                        // a dead reader and losing it.
                        emitter.setCancellable(() -> removeReader(emitter));
                        return;
                    }
                }
                if (message != null) {
                    emitter.onSuccess(message);
                } else {
                    emitter.tryOnError(error);
                }
            });
        }

        private synchronized void removeReader(final SingleEmitter<M> emitter) {
            readers.remove(emitter);
        }

        @Override
        public Completable write(final M message) {
            // Deferred, so the close state is checked when the write is subscribed, not when it is
            // created.
            return Completable.defer(() -> {
                final Throwable error;
                synchronized (this) {
                    error = closeReason;
                }
                // A close of this end fails the write with its own reason; a closed peer makes
                // deliver fail it with REMOTE_CLOSE.
                return error != null ? Completable.error(error) : peer.deliver(message);
            });
        }

        /** Hands the message to a waiting reader, else queues it. */
        private Completable deliver(final M message) {
            final SingleEmitter<M> reader;
            synchronized (this) {
                // This is the receiving end: once it is closed, nothing more is queued.
                if (closeReason != null) {
                    return Completable.error(RxSocket.REMOTE_CLOSE);
                }
                reader = readers.poll();
                if (reader == null) {
                    messages.add(message);
                }
            }
            if (reader != null) {
                // The reader is completed outside the lock, and the message skips the queue.
                reader.onSuccess(message);
            }
            return Completable.complete();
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
            // The peer is only told when this end was not already closed, e.g. a
            // closeWithReason(e) on the client gives the client e and the server REMOTE_CLOSE. A
            // later close of the server then returns false and does not echo back.
            return Completable.fromAction(() -> {
                if (setCloseReason(reason)) {
                    peer.setCloseReason(RxSocket.REMOTE_CLOSE);
                }
            });
        }

        /** Sets the close reason unless one is set, failing waiting reads with it. */
        private boolean setCloseReason(final Throwable reason) {
            final Queue<SingleEmitter<M>> waitingReaders;
            synchronized (this) {
                if (closeReason != null) {
                    return false;
                }
                // The first reason wins; any later reason is ignored.
                closeReason = reason;
                waitingReaders = new ArrayDeque<>(readers);
                readers.clear();
            }
            // Only waiting readers fail here; queued messages stay readable, as read checks them
            // first.
            waitingReaders.forEach(reader -> reader.tryOnError(reason));
            return true;
        }

        @Override
        public String toString() {
            return "Memory [" + localAddress + " -> " + remoteAddress + "]";
        }
    }
}
