package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;

import java.net.InetSocketAddress;

import org.braledex.opendj.io.RxSocket;

/**
 * A socket layered on a downstream socket. Addresses and closing are delegated to the downstream
 * socket.
 *
 * @param <U>
 *            The type of message read and written by this socket.
 * @param <D>
 *            The type of message read and written by the downstream socket.
 */
public abstract class TransformedRxSocket<U, D> implements RxSocket<U> {
    /** The downstream socket. Subclasses may replace it. */
    protected RxSocket<D> socket;

    /**
     * Creates a socket layered on the provided downstream socket.
     *
     * @param socket
     *            The downstream socket.
     */
    protected TransformedRxSocket(final RxSocket<D> socket) {
        this.socket = socket;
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
