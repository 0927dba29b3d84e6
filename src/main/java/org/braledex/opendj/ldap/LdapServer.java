package org.braledex.opendj.ldap;

import static java.util.Collections.singleton;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toSet;
import static org.braledex.opendj.io.rx.RxIo.ldapTransportFromOptions;
import static org.braledex.util.Closeables.closeSilently;
import static org.braledex.util.Option.withDefault;
import static org.braledex.util.Options.defaultOptions;

import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.HostPort;
import io.reactivex.rxjava3.internal.subscriptions.SubscriptionHelper;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSession;
import javax.security.sasl.Sasl;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * A socket-based LDAP server. The LDAP server listens for incoming TCP or TLS connections on one or more TCP/IP ports and
 * creates LDAP connections for communicating with client applications.
 */
public final class LdapServer extends CommonLdapOptions implements Closeable {
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();
    /*
     * Cipher suite name fragments and their key sizes in bits.
     */
    private static final Object[][] CIPHER_KEY_SIZES = {
        {"_AES_128_", 128},
        {"_AES_256_", 256},
        {"_CHACHA20_POLY1305_", 256},
        {"_CAMELLIA_256_", 256},
        {"_3DES_EDE_CBC_", 112},
        {"_SEED_CBC_", 128},
        {"_CAMELLIA_128_", 128},
        {"_IDEA_CBC_", 128},
        {"_RC4_128_", 128},
        {"_FORTEZZA_CBC_", 96},
        {"_DES_CBC_", 56},
        {"_RC4_56_", 56},
        {"_RC2_CBC_40_", 40},
        {"_DES_CBC_40_", 40},
        {"_RC4_40_", 40},
        {"_DES40_CBC_", 40},
        {"_NULL_", 0},
    };

    /**
     * The maximum number of queued incoming connections allowed on each listening socket. If a connection indication
     * arrives when the queue is full, the connection is refused.
     *
     * <p>The default value is {@code 50}.
     */
    public static final Option<Integer> CONNECT_MAX_BACKLOG = withDefault(50);

    /**
     * The maximum number of concurrent requests per connection.
     *
     * <p>The default value is {@code 64}.
     */
    public static final Option<Integer> MAX_CONCURRENT_REQUESTS = withDefault(64);

    /**
     * Enable PROXY protocol.
     *
     * <p>The default value is {@code false}.
     */
    public static final Option<Boolean> PROXY_PROTOCOL_SERVER_ENABLED = withDefault(false);

    /**
     * Configures which addresses the server should allow using the PROXY protocol.
     */
    public static final Option<Set<AddressMask>> PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS =
            Option.of(Set.class, Set.of());

    /**
     * Configures a validator for client sockets accepted by the server.
     */
    public static final Option<Consumer<RxSocket<?>>> ACCEPTED_CLIENT_VALIDATOR = Option.of(Consumer.class, __ -> { });

    // The transport used to create the listening sockets.
    private final RxTransport<LdapMessage, LdapSocket> transport;
    /**
     * One listener per bound address. It is empty when the address set was empty, and then
     * getOptions and firstSocketAddress throw NoSuchElementException.
     */
    private final List<RxServerSocket<LdapMessage, LdapSocket>> listeners;
    /**
     * Volatile because setOptions can change it while new sessions read it on other threads.
     */
    private volatile int maximumConcurrentRequests;

    /**
     * Creates a new LDAP server which will listen for LDAP client connections on the provided port number and bind
     * address.
     *
     * @param port The local port.
     * @param connectionHandler The handler for new LDAP client connections.
     * @throws IOException If an error occurred while binding to the requested port number and bind address.
     */
    public LdapServer(final int port,
            final Function<LdapSession,
            BiFunction<Integer, Request, Flowable<Response>>> connectionHandler)
            throws IOException {
        this(port, connectionHandler, defaultOptions());
    }

    /**
     * Creates a new LDAP server which will listen for LDAP client connections on the provided port number and bind
     * address.
     *
     * @param port The local port.
     * @param connectionHandler The handler for new LDAP client connections.
     * @param options The LDAP server options.
     * @throws IOException If an error occurred while binding to the requested port number and bind address.
     */
    public LdapServer(final int port,
            final Function<LdapSession,
            BiFunction<Integer, Request, Flowable<Response>>> connectionHandler,
            final Options options)
            throws IOException {
        this(singleton(new InetSocketAddress(port)), connectionHandler, options);
    }

    /**
     * Creates a new LDAP server which will listen for LDAP client connections on the provided addresses and handle them
     * by creating {@link LdapSession} instances.
     *
     * @param addresses the list of addresses on which to listen
     * @param connectionHandler the handler for new LDAP client connections
     * @throws IOException if an error occurred while binding to one of the address
     */
    public LdapServer(final Set<InetSocketAddress> addresses,
            final Function<LdapSession,
            BiFunction<Integer, Request, Flowable<Response>>> connectionHandler)
            throws IOException {
        this(addresses, connectionHandler, Options.defaultOptions());
    }

    /**
     * Creates a new LDAP server which will listen for LDAP client connections on the provided addresses and handle them
     * by creating {@link LdapSession} instances.
     *
     * @param addresses the list of addresses on which to listen
     * @param connectionHandler the handler for new LDAP client connections
     * @param options The LDAP server options.
     * @throws IOException If an error occurred while binding to one of the address
     */
    public LdapServer(final Set<InetSocketAddress> addresses,
            final Function<LdapSession,
            BiFunction<Integer, Request, Flowable<Response>>> connectionHandler,
            final Options options)
            throws IOException {
        Reject.ifNull(addresses, connectionHandler, options);
        this.transport = ldapTransportFromOptions(options);
        this.maximumConcurrentRequests = options.get(MAX_CONCURRENT_REQUESTS);
        this.listeners = new ArrayList<>(addresses.size());
        for (InetSocketAddress address : addresses) {
            try {
                RxServerSocket<LdapMessage, LdapSocket> listener = transport.listen(address, options);
                listeners.add(listener);
                // A failed accept is logged and accepting goes on. Only the listener's close,
                // signalled as LOCAL_CLOSE, ends accepting on that listener.
                listener.accept()
                        .repeat() // Resubscribe to the accept stream after the previous client completes
                        .retry(t -> {
                            if (t == RxSocket.LOCAL_CLOSE) {
                                return false;
                            }
                            logger.error(LocalizableMessage.raw("Failed to accept a connection on %s: %s", listener, t));
                            return true;
                        })
                        .subscribe(socket -> new LdapSessionImpl(socket).handleRequestsWith(connectionHandler),
                                __ -> { });
            } catch (IOException e) {
                // Closes only the listeners bound so far, together with the transport, before
                // rethrowing, so a partial bind leaves no port open.
                closeSilently(listeners);
                closeSilently(transport);
                throw e;
            }
        }
    }

    /**
     * Creates a new LDAP server which will listen for LDAP client connections on the provided host name and port number.
     *
     * @param host The local host name.
     * @param port The local port.
     * @param connectionHandler The handler for new LDAP client connections.
     * @throws IOException If an error occurred while binding to the requested host and port number.
     */
    public LdapServer(final String host,
            final int port,
            final Function<LdapSession,
            BiFunction<Integer, Request, Flowable<Response>>> connectionHandler)
            throws IOException {
        this(host, port, connectionHandler, defaultOptions());
    }

    /**
     * Creates a new LDAP server which will listen for LDAP client connections on the provided host name and port number.
     *
     * @param host The local host name.
     * @param port The local port.
     * @param connectionHandler The handler for new LDAP client connections.
     * @param options The LDAP server options.
     * @throws IOException If an error occurred while binding to the requested host and port number.
     */
    public LdapServer(final String host,
            final int port,
            final Function<LdapSession,
            BiFunction<Integer, Request, Flowable<Response>>> connectionHandler,
            final Options options)
            throws IOException {
        this(singleton(new InetSocketAddress(host, port)), connectionHandler, options);
    }

    public void setOptions(Options options) {
        maximumConcurrentRequests = options.get(MAX_CONCURRENT_REQUESTS);
        // reduce is the terminal operation that makes map call setOptions on every listener; its
        // result is not used.
        listeners.stream()
                 .map(o -> o.setOptions(options))
                 .reduce(Boolean.FALSE, (b1, b2) -> b1 | b2);
    }

    public Options getOptions() {
        // Options are read from the first listener only, and a copy is returned so callers cannot
        // change the listener's options.
        return Options.copyOf(listeners.iterator().next().getOptions());
    }

    @Override
    public void close() {
        closeSilently(listeners);
        closeSilently(transport);
    }

    /**
     * Returns a cloned set of {@link InetSocketAddress} to which this server is bound.
     *
     * @return The collection of {@link InetSocketAddress} to which this server is bound.
     */
    public Set<InetSocketAddress> getSocketAddresses() {
        // Collects into a new set, so changing it does not affect the server.
        return listeners.stream().map(RxServerSocket::getSocketAddress).collect(toSet());
    }

    /**
     * Returns the first {@link InetSocketAddress} to which this server is bound.
     *
     * @return The first {@link InetSocketAddress} to which this server is bound.
     */
    public InetSocketAddress firstSocketAddress() {
        return listeners.iterator().next().getSocketAddress();
    }

    @Override
    public String toString() {
        return listeners.stream()
                .map(RxServerSocket::getSocketAddress)
                .map(HostPort::toString)
                .collect(joining(", ", "LdapServer[", "]"));
    }

    /**
     * One client connection: it runs the handler created for this session against every request
     * read from the socket.
     */
    private final class LdapSessionImpl implements LdapSession {
        private final LdapSocket ldapSocket;
        /** Subject completed once request processing on the underlying socket has ended. */
        private final CompletableSubject socketClosed = CompletableSubject.create();

        LdapSessionImpl(final LdapSocket ldapSocket) {
            this.ldapSocket = ldapSocket;
        }

        void handleRequestsWith(final Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>> factory) {
            try {
                final BiFunction<Integer, Request, Flowable<Response>> handler = factory.apply(this);
                // At most maximumConcurrentRequests requests are handled at once. The value is
                // read once here, so setOptions only affects sessions started later. A remote
                // close counts as normal completion, and socketClosed completes when the read
                // stream ends.
                ldapSocket.read()
                        .flatMap(request -> handleRequest(handler, request), false, maximumConcurrentRequests)
                        .ignoreElements()
                        .onErrorComplete(t -> t == RxSocket.REMOTE_CLOSE)
                        .doFinally(ldapSocket::close) // Make sure the socket is closed on complete or error.
                        .subscribe(socketClosed);
            } catch (Throwable t) {
                // Make sure the socket is closed immediately on error.
                ldapSocket.closeWithReason(t).subscribe();
                // Covers a handler factory that throws: the session ends at once, and onClose
                // watchers see the error.
                socketClosed.onError(t);
            }
        }

        private Flowable<Void> handleRequest(final BiFunction<Integer, Request, Flowable<Response>> handler,
                final LdapMessage requestMessage) {
            // The read stream is expected to yield only request messages; any other protocol op
            // fails this cast.
            final Request request = (Request) requestMessage.getProtocolOp();
            try {
                final Flowable<Response> responses = handler.apply(requestMessage.getMessageId(), request);
                return new FlowableWrite(ldapSocket, requestMessage, responses);
            } catch (Throwable e) {
                // A handler that throws synchronously is answered with an LDAP error result, like
                // a failing response stream, rather than failing the session's read stream.
                return new FlowableWrite(ldapSocket,
                                         requestMessage,
                                         Flowable.error(LdapException.newLdapException(e)));
            }
        }

        /**
         * Returns a completable which completes once the underlying socket is closed.
         *
         * @return The completable to watch for close.
         */
        @Override
        public Completable onClose() {
            return socketClosed;
        }

        @Override
        public void disconnect() {
            ldapSocket.close();
        }

        @Override
        public void disconnect(ResultCode resultCode,
                CharSequence diagnosticMessage) {
            // Sends the LDAP Notice of Disconnection unsolicited notification before closing.
            // Write errors are swallowed so the socket is closed even if sending fails.
            sendUnsolicitedNotification(Responses.newGenericExtendedResult(resultCode)
                                                 .setOid("1.3.6.1.4.1.1466.20036")
                                                 .setDiagnosticMessage(diagnosticMessage))
                    .onErrorComplete()
                    .doOnComplete(ldapSocket::close)
                    .subscribe();
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return ldapSocket.getLocalAddress();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
             return ldapSocket.getRemoteAddress();
        }

        @Override
        public int getSecurityStrengthFactor() {
            final int sslSecurityStrength = getSslSecurityStrengthFactor();
            final int saslSecurityStrength = getSaslSecurityStrengthFactor();
            // The stronger of the TLS and SASL layers decides; with neither in place the result is
            // 0.
            return Math.max(sslSecurityStrength, saslSecurityStrength);
        }

        /*
         * Returns SSL security strength. This relies on SSL cipher name convention where
         * algorithm and key size is in the name of the cipher.
         */
        private int getSslSecurityStrengthFactor() {
            // When a PROXY protocol header reports TLS, its cipher takes precedence over any local
            // TLS session. A header without a cipher name yields 0.
            final ProxyProtocolHeader header = getProxyProtocolHeader();
            if (header != null && header.isSsl()) {
                String cipher = header.getSslCipher();
                return cipher != null ? getCipherKeySize(cipher) : 0;
            }

            SSLSession sslSession = getSslSession();
            return sslSession != null ? getCipherKeySize(sslSession.getCipherSuite()) : 0;
        }

        private int getCipherKeySize(String cipherString) {
            // The first fragment found anywhere in the suite name decides the size. For example,
            // "TLS_AES_256_GCM_SHA384" contains "_AES_256_" and yields 256; a name matching no
            // fragment yields 0.
            for (final Object[] cipher : CIPHER_KEY_SIZES) {
                if (cipherString.contains((String) cipher[0])) {
                    return (int) cipher[1];
                }
            }
            return 0;
        }

        private int getSaslSecurityStrengthFactor() {
            // A missing QOP matches no branch and yields 0. auth-int gives integrity only and
            // yields 1, while auth-conf maps the negotiated strength low, medium or high to 40, 56
            // or 128, and any other strength yields 0.
            String qop = (String) ldapSocket.getSaslNegotiatedProperty(Sasl.QOP);
            if ("auth-int".equalsIgnoreCase(qop)) {
                return 1;
            } else if ("auth-conf".equalsIgnoreCase(qop)) {
                String negStrength = (String) ldapSocket.getSaslNegotiatedProperty(Sasl.STRENGTH);
                if ("low".equalsIgnoreCase(negStrength)) {
                    return 40;
                } else if ("medium".equalsIgnoreCase(negStrength)) {
                    return 56;
                } else if ("high".equalsIgnoreCase(negStrength)) {
                    return 128;
                }
            }
            return 0;
        }

        @Override
        public SSLSession getSslSession() {
            return ldapSocket.getSslSession();
        }

        @Override
        public Completable sendUnsolicitedNotification(final ExtendedResult notification) {
            // Unsolicited notifications always carry message ID 0, as LDAP requires.
            return ldapSocket.write(LdapMessage.newResponseMessage(0, notification));
        }

        @Override
        public ProxyProtocolHeader getProxyProtocolHeader() {
            return ldapSocket.getProxyProtocolHeader();
        }
    }

    /**
     * Deferred write of the responses to one request. Each subscription starts a new
     * FlowableWriteSubscriber, so nothing is written until the flatMap subscribes.
     */
    private static final class FlowableWrite extends Flowable<Void> {
        private final LdapSocket socket;
        private final LdapMessage request;
        private final Flowable<Response> responses;

        private FlowableWrite(final LdapSocket socket,
                              final LdapMessage request,
                              final Flowable<Response> responses) {
            this.socket = socket;
            this.request = request;
            this.responses = responses;
        }

        @Override
        protected void subscribeActual(Subscriber<? super Void> subscriber) {
            responses.subscribe(new FlowableWriteSubscriber(socket, request, subscriber));
        }
    }

    private static final class FlowableWriteSubscriber extends AtomicReference<Subscription>
            implements FlowableSubscriber<Response>, Subscription {
        // Flag bit marking upstream completion; the pending write count stays below it.
        private static final int COMPLETED = 0x1000000;
        /**
         * Four responses are requested at first, then three more after every third finished write.
         * For example, after writes 1 to 3 complete the total requested grows from 4 to 7, so no
         * more than four responses are ever received but not yet written.
         */
        private static final int PREFETCH = 4;
        private static final int LIMIT = 3;

        private final LdapSocket socket;
        private final LdapMessage request;
        private final boolean dropUnexpectedResponses;
        private final Subscriber<? super Void> downstream;
        /**
         * The low bits count writes started but not yet finished; onComplete ORs in the COMPLETED
         * bit. The value equals COMPLETED exactly when upstream is done and no write is pending,
         * which is when downstream may complete.
         */
        private final AtomicInteger pendingMessagesCount = new AtomicInteger();
        private final RequestMoreOnCompletion requestMoreOnCompletion = new RequestMoreOnCompletion();

        /**
         * Writes one response for each one it receives and completes once upstream has completed
         * and every write has finished, so each request counts as one inner source of the
         * session's flatMap.
         */
        private final class RequestMoreOnCompletion implements CompletableObserver {
            /**
             * Counts finished writes from 1 up to LIMIT; on reaching LIMIT it asks upstream for
             * more and restarts at 1.
             */
            private int current = 1;

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
                // Only the write completion that brings the count down to the bare COMPLETED bit
                // completes downstream. Writes finishing before upstream completes never match,
                // because the flag is not yet set.
                current = current == LIMIT ? requestMoreFromUpstream() : current + 1;
                if (pendingMessagesCount.decrementAndGet() == COMPLETED && trySetDone()) {
                    downstream.onComplete();
                }
            }

            private int requestMoreFromUpstream() {
                get().request(LIMIT); // Once there are ${LIMIT} written, request additional ${LIMIT} from upstream
                return 1;
            }

            @Override
            public void onError(Throwable t) {
                // The write failed: drain upstream without back-pressure and complete downstream
                Subscription subscription = getAndSet(SubscriptionHelper.CANCELLED);
                // Clearing the subscription makes later onNext calls drop their responses. The
                // unbounded request drains upstream without writing, and completing instead of
                // failing keeps one failed write from ending the session's whole read stream.
                if (subscription != SubscriptionHelper.CANCELLED) {
                    subscription.request(Long.MAX_VALUE); // No back-pressure
                    downstream.onComplete();
                }
            }
        }

        private FlowableWriteSubscriber(LdapSocket socket, LdapMessage request, Subscriber<? super Void> downstream) {
            this.socket = socket;
            this.request = request;
            this.dropUnexpectedResponses = dropUnexpectedResponses(request.getProtocolOp());
            this.downstream = downstream;
        }

        private boolean dropUnexpectedResponses(ProtocolOp request) {
            // Abandon and unbind requests have no response in LDAP.
            return request instanceof AbandonRequest || request instanceof UnbindRequest;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Downstream is subscribed before anything is requested, so it can never receive
            // onComplete before onSubscribe. A second subscription is refused by setOnce.
            if (SubscriptionHelper.setOnce(this, s)) {
                downstream.onSubscribe(this);
                s.request(PREFETCH);
            }
        }

        @Override
        public void onNext(Response response) {
            // Abandon and unbind take no response, so any response is dropped and the connection
            // is closed with a reason. No write is counted for it.
            if (dropUnexpectedResponses) {
                logger.warn(CoreMessages.WARN_DROPPED_UNEXPECTED_RESPONSE, request, response);
                socket.closeWithReason(new IOException("Got an unexpected response for a '"
                        + request.getClass().getSimpleName() + "' request.")).subscribe();
                return;
            }
            // After a write has failed or downstream has cancelled, further responses are drained
            // and not written.
            if (get() == SubscriptionHelper.CANCELLED) {
                return;
            }
            pendingMessagesCount.incrementAndGet();
            socket.write(request.newResponseMessage(response))
                    .subscribe(requestMoreOnCompletion);
        }

        @Override
        public void onError(Throwable t) {
            // A handler error is sent to the client as an LDAP result for this request, and then
            // the stream ends as if upstream had completed normally.
            onNext(LdapException.newLdapException(t).getResult());
            onComplete();
        }

        @Override
        public void onComplete() {
            // If writes are still pending the sum is above COMPLETED, and the last write
            // completion finishes the work instead.
            if (pendingMessagesCount.updateAndGet(pending -> pending | COMPLETED) == COMPLETED && trySetDone()) {
                downstream.onComplete();
            }
        }

        private boolean trySetDone() {
            // We need this internal check, to handle the case where request side completes but response sides has errored.
            // Without it, the call would send an additional onComplete downstream.
            return getAndSet(SubscriptionHelper.CANCELLED) != SubscriptionHelper.CANCELLED;
        }

        /**
         * Downstream emits no items, so its demand has no effect. Responses are paced only by the
         * write counting above.
         */
        @Override
        public void request(long n) {
            // No back pressure
        }

        @Override
        public void cancel() {
            // Cancelling does not stop upstream. It marks this subscriber done and drains the
            // remaining responses without writing them.
            Subscription subscription = getAndSet(SubscriptionHelper.CANCELLED);
            if (subscription != SubscriptionHelper.CANCELLED) {
                subscription.request(Long.MAX_VALUE); // No back-pressure
            }
        }
    }
}
