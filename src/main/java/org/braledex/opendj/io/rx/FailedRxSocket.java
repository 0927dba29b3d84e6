package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxSocket;

/**
 * A socket whose reads and writes all fail with the same error. The first read or write closes
 * the underlying socket with that error.
 *
 * @param <M>
 *            The type of message read and written by this socket.
 */
public final class FailedRxSocket<M> extends TransformedRxSocket<M, M> {
    private final Throwable error;
    private final AtomicBoolean isClosed = new AtomicBoolean();

    /**
     * Creates a failed socket.
     *
     * @param socket
     *            The underlying socket, closed by the first read or write.
     * @param error
     *            The error of every read and write.
     */
    public FailedRxSocket(final RxSocket<M> socket, final Throwable error) {
        super(socket);
        this.error = error;
    }

    private Completable fail() {
        return Completable.defer(() -> isClosed.compareAndSet(false, true)
                ? socket.closeWithReason(error).onErrorComplete()
                : Completable.complete())
                .andThen(Completable.error(error));
    }

    @Override
    public Single<M> read(final Supplier<M> bufferSupplier) {
        return fail().andThen(Single.error(error));
    }

    @Override
    public Completable write(final M message) {
        return fail();
    }

    @Override
    public String toString() {
        return "Failed [" + socket + ", " + error + "]";
    }
}
