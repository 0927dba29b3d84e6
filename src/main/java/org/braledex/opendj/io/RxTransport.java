package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.braledex.util.Options;

/**
 * A transport which connects and listens for reactive sockets.
 *
 * @param <M>
 *            The type of message exchanged by the sockets.
 * @param <S>
 *            The type of the sockets.
 */
public interface RxTransport<M, S extends RxSocket<M>> extends Closeable {
    /**
     * Connects to a remote address. Each subscription opens a new connection.
     *
     * @param host
     *            The remote host name.
     * @param port
     *            The remote port.
     * @param options
     *            The connection options.
     * @return A single emitting the connected socket.
     */
    Single<S> connect(String host, int port, Options options);

    /**
     * Listens on a local address.
     *
     * @param address
     *            The local address (port 0 for any free port).
     * @param options
     *            The options of the server socket.
     * @return The listening server socket.
     * @throws IOException
     *             If the address cannot be listened on.
     */
    RxServerSocket<M, S> listen(InetSocketAddress address, Options options) throws IOException;

    /** Releases the resources of this transport. */
    @Override
    void close();
}
