package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BiFunction;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.util.Options;

/**
 * A transport layered on a downstream transport, whose connected and accepted sockets are
 * transformed by the provided functions.
 *
 * @param <D>
 *            The type of data exchanged in the downstream transport.
 * @param <DS>
 *            The downstream socket type.
 * @param <U>
 *            The type of data exchanged in this transport.
 * @param <US>
 *            The socket type of this transport.
 */
public final class TransformedRxTransport<D, DS extends RxSocket<D>, U, US extends RxSocket<U>>
        implements RxTransport<U, US> {
    private final String protocol;
    private final RxTransport<D, DS> downstream;
    private final BiFunction<Single<DS>, Options, Single<US>> connectTransformer;
    private final BiFunction<Single<DS>, RxServerSocket<D, DS>, Single<US>> acceptTransformer;

    /**
     * Creates a transformed transport.
     *
     * @param protocol
     *            The name of the protocol, used in debugging strings.
     * @param downstream
     *            The downstream transport.
     * @param connectTransformer
     *            Transforms a downstream connection attempt, given the connect options.
     * @param acceptTransformer
     *            Transforms a downstream accept, given the downstream server socket.
     */
    public TransformedRxTransport(final String protocol, final RxTransport<D, DS> downstream,
            final BiFunction<Single<DS>, Options, Single<US>> connectTransformer,
            final BiFunction<Single<DS>, RxServerSocket<D, DS>, Single<US>> acceptTransformer) {
        this.protocol = protocol;
        this.downstream = downstream;
        this.connectTransformer = connectTransformer;
        this.acceptTransformer = acceptTransformer;
    }

    @Override
    public Single<US> connect(final String host, final int port, final Options options) {
        return connectTransformer.apply(downstream.connect(host, port, options), options);
    }

    @Override
    public RxServerSocket<U, US> listen(final InetSocketAddress address, final Options options)
            throws IOException {
        final RxServerSocket<D, DS> serverSocket = downstream.listen(address, options);
        return new RxServerSocket<U, US>() {
            @Override
            public Single<US> accept() {
                return acceptTransformer.apply(serverSocket.accept(), serverSocket);
            }

            @Override
            public InetSocketAddress getSocketAddress() {
                return serverSocket.getSocketAddress();
            }

            @Override
            public boolean setOptions(final Options options) {
                return serverSocket.setOptions(options);
            }

            @Override
            public Options getOptions() {
                return serverSocket.getOptions();
            }

            @Override
            public void close() {
                serverSocket.close();
            }

            @Override
            public String toString() {
                return protocol + " [" + serverSocket + "]";
            }
        };
    }

    @Override
    public void close() {
        downstream.close();
    }

    @Override
    public String toString() {
        return protocol + " [" + downstream + "]";
    }
}
