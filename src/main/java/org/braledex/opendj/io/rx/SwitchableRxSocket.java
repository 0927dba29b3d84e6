package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.net.InetSocketAddress;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxSocket;

/**
 * A socket which forwards to a current socket that can be replaced, for example when a TLS or
 * SASL layer is installed. Reads can be suspended while the replacement is prepared: they wait
 * and go to the current socket once resumed.
 *
 * @param <M>
 *            The type of message read and written by this socket.
 */
public final class SwitchableRxSocket<M> implements RxSocket<M> {
    private volatile RxSocket<M> socket;
    /** Completed when reads resume; null while reads are not suspended. Guarded by this. */
    private CompletableSubject readsResumed;

    /**
     * Creates a switchable socket forwarding to the provided socket.
     *
     * @param socket
     *            The initial socket.
     */
    public SwitchableRxSocket(final RxSocket<M> socket) {
        this.socket = socket;
    }

    /**
     * Returns the current socket.
     *
     * @return The current socket.
     */
    public RxSocket<M> getSocket() {
        return socket;
    }

    /**
     * Returns the current socket if it is of the provided class.
     *
     * @param <T>
     *            The type of socket.
     * @param clazz
     *            The class of socket.
     * @return The current socket, or null if it is not of the provided class.
     */
    public <T> T getSocket(final Class<T> clazz) {
        final RxSocket<M> current = socket;
        return clazz.isInstance(current) ? clazz.cast(current) : null;
    }

    /**
     * Replaces the current socket.
     *
     * @param socket
     *            The new current socket.
     */
    public void setSocket(final RxSocket<M> socket) {
        this.socket = socket;
    }

    /** Makes later reads wait until {@link #resumeReads()}. */
    public synchronized void suspendReads() {
        if (readsResumed == null) {
            readsResumed = CompletableSubject.create();
        }
    }

    /** Lets waiting and later reads go to the current socket. */
    public void resumeReads() {
        final CompletableSubject resumed;
        synchronized (this) {
            resumed = readsResumed;
            readsResumed = null;
        }
        if (resumed != null) {
            resumed.onComplete();
        }
    }

    /**
     * Replaces the current socket, then resumes reads.
     *
     * @param socket
     *            The new current socket.
     */
    public void resumeReadsAfterSwitchingSocket(final RxSocket<M> socket) {
        setSocket(socket);
        resumeReads();
    }

    @Override
    public Single<M> read(final Supplier<M> bufferSupplier) {
        return Single.defer(() -> {
            final Single<M> read = Single.defer(() -> socket.read(bufferSupplier));
            final CompletableSubject resumed;
            synchronized (this) {
                resumed = readsResumed;
            }
            return resumed != null ? resumed.andThen(read) : read;
        });
    }

    @Override
    public Completable write(final M message) {
        return Completable.defer(() -> socket.write(message));
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return socket.getRemoteAddress();
    }

    /** Closes the current socket, then resumes reads so that waiting reads fail. */
    @Override
    public Completable closeWithReason(final Throwable reason) {
        return Completable.defer(() -> socket.closeWithReason(reason)).doFinally(this::resumeReads);
    }

    @Override
    public String toString() {
        return String.valueOf(socket);
    }
}
