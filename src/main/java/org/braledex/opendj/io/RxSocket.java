package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.Supplier;

/**
 * A reactive socket which reads and writes messages of type {@code M}.
 *
 * @param <M>
 *            The type of message read and written by this socket.
 */
public interface RxSocket<M> extends AutoCloseable {
    /** Close reason when the remote peer closed the socket. Compared by identity. */
    IOException REMOTE_CLOSE = noStackTrace(new IOException("Remote close"));
    /** Close reason when the socket was closed locally. Compared by identity. */
    IOException LOCAL_CLOSE = noStackTrace(new IOException("Local close"));

    /**
     * Reads the next message once.
     *
     * @param bufferSupplier
     *            Supplies the buffer into which data is read, or gives null (the supplier itself
     *            may be null) for a buffer chosen by the socket.
     * @return A single emitting the message read.
     */
    Single<M> read(Supplier<M> bufferSupplier);

    /**
     * Writes a message.
     *
     * @param message
     *            The message to write.
     * @return A completable which completes once the message has been written.
     */
    Completable write(M message);

    /**
     * Returns the local address of this socket.
     *
     * @return The local address of this socket.
     */
    InetSocketAddress getLocalAddress();

    /**
     * Returns the remote address of this socket.
     *
     * @return The remote address of this socket.
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Closes this socket. Only the first reason counts.
     *
     * @param reason
     *            The reason for closing the socket.
     * @return A completable which completes once the socket is closed.
     */
    Completable closeWithReason(Throwable reason);

    /** Closes this socket with {@link #LOCAL_CLOSE} as the reason, without waiting. */
    @Override
    default void close() {
        closeWithReason(LOCAL_CLOSE).onErrorComplete().subscribe();
    }

    private static IOException noStackTrace(final IOException e) {
        e.setStackTrace(new StackTraceElement[0]);
        return e;
    }
}
