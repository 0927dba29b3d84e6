package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;
import java.net.InetSocketAddress;

import org.braledex.util.Options;

/**
 * A listening socket which accepts reactive sockets.
 *
 * @param <M>
 *            The type of message exchanged by the accepted sockets.
 * @param <S>
 *            The type of the accepted sockets.
 */
public interface RxServerSocket<M, S extends RxSocket<M>> extends Closeable {
    /**
     * Accepts the next connection.
     *
     * @return A single emitting the accepted socket.
     */
    Single<S> accept();

    /**
     * Returns the address on which this server socket listens.
     *
     * @return The address on which this server socket listens.
     */
    InetSocketAddress getSocketAddress();

    /**
     * Replaces the options applied to sockets accepted afterwards.
     *
     * @param options
     *            The new options.
     * @return true if the options were applied.
     */
    boolean setOptions(Options options);

    /**
     * Returns a copy of the options of this server socket.
     *
     * @return A copy of the options of this server socket.
     */
    Options getOptions();

    /** Stops listening. */
    @Override
    void close();
}
