/*
 * Connects to one LDAP server and wraps each network socket in a connection that multiplexes
 * requests by message id. connect() opens the transport socket, with a connect timeout when one is
 * set, then runs StartTLS and a pre-authentication bind when configured before emitting the
 * connection; a failure or cancellation before emission closes the socket. Each ClientSocket
 * subscribes one read loop, which routes each response to the emitter registered under its message
 * id in pendingRequests. One shared executor drives the request timeouts and the periodic
 * keep-alive searches. Read errors, write errors, keep-alive timeouts and a notice of
 * disconnection all end in handleConnectionError, which fails the pending requests and closes the
 * socket.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import static org.braledex.opendj.ldap.LdapClients.CONNECT_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_ENABLED;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_INTERVAL;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_SCHEDULER;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS;
import static org.braledex.opendj.ldap.LdapClients.SSL_OPTIONS;

import com.braledex.opendj.util.ReferenceCountedObject;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.io.rx.RxIo;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/** An {@link LdapClient} connecting over the network to one LDAP server. */
public final class LdapClientImpl implements LdapClient {
    /** OID of the notice of disconnection unsolicited notification. */
    private static final String NOTICE_OF_DISCONNECTION_OID = "1.3.6.1.4.1.1466.20036";

    private final String host;
    private final int port;
    private final Options options;
    private final RxTransport<LdapMessage, LdapSocket> transport;
    /**
     * Acquired once in the constructor and released once in close(); the connect timeout and all
     * three TimeoutSchedulers run on the executor it holds.
     */
    private final ReferenceCountedObject.Reference<ScheduledExecutorService> scheduler;
    /** Null when requests have no timeout. */
    private final TimeoutScheduler requestTimeoutScheduler;
    /** Null when keep-alive is disabled. */
    private final TimeoutScheduler keepAliveScheduler;
    /** Null when keep-alive is disabled. */
    private final TimeoutScheduler keepAliveTimeoutScheduler;
    /**
     * Set by the first close(), so the releases in close() run only once and later connect() calls
     * fail at once.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean();

    /**
     * Creates a client of the LDAP server at the provided address.
     *
     * @param host The host name of the server.
     * @param port The port of the server.
     * @param options The client options.
     */
    public LdapClientImpl(final String host, final int port, final Options options) {
        Reject.ifNull(host, options);
        this.host = host;
        this.port = port;
        this.options = Options.copyOf(options);
        this.transport = RxIo.ldapTransportFromOptions(this.options);
        final ScheduledExecutorService executor = this.options.get(LDAP_CLIENT_KEEP_ALIVE_SCHEDULER);
        // A caller-supplied executor is wrapped in a new ReferenceCountedObject with
        // Functions.emptyConsumer as its release action; otherwise the default scheduler is
        // acquired. Either way close() has one reference to release.
        this.scheduler = executor != null
                ? new ReferenceCountedObject<>(() -> executor, Functions.<ScheduledExecutorService>emptyConsumer())
                        .acquire()
                : StaticUtils.DEFAULT_SCHEDULER.acquire();
        final Duration requestTimeout = this.options.get(LDAP_CLIENT_REQUEST_TIMEOUT);
        // A timeout that is null, zero or unlimited counts as disabled, so no scheduler is created
        // and requests never time out.
        this.requestTimeoutScheduler = isDisabled(requestTimeout) ? null
                : new TimeoutScheduler(scheduler, requestTimeout);
        final Duration keepAliveInterval = this.options.get(LDAP_CLIENT_KEEP_ALIVE_INTERVAL);
        final Duration keepAliveTimeout = this.options.get(LDAP_CLIENT_KEEP_ALIVE_TIMEOUT);
        // Keep-alive needs the flag plus a usable interval and a usable timeout. Both keep-alive
        // schedulers are therefore set together or both left null, which close() and
        // sendKeepAlive() rely on.
        if (this.options.get(LDAP_CLIENT_KEEP_ALIVE_ENABLED)
                && !isDisabled(keepAliveInterval) && !isDisabled(keepAliveTimeout)) {
            this.keepAliveScheduler = new TimeoutScheduler(scheduler, keepAliveInterval);
            this.keepAliveTimeoutScheduler = new TimeoutScheduler(scheduler, keepAliveTimeout);
        } else {
            this.keepAliveScheduler = null;
            this.keepAliveTimeoutScheduler = null;
        }
    }

    /**
     * For example, a zero duration or Duration.isUnlimited() both return true, and so does a
     * missing option (null).
     */
    private static boolean isDisabled(final Duration duration) {
        return duration == null || duration.isZero() || duration.isUnlimited();
    }

    @Override
    public Single<LdapClientSocket> connect() {
        // Deferred so that the closed check and the option reads run again on each subscription,
        // not once when connect() is called.
        return Single.defer(() -> {
            if (isClosed.get()) {
                return Single.error(errorNoStack(ResultCode.CLIENT_SIDE_CONNECT_ERROR,
                        LocalizableMessage.raw("The LDAP client of %s has been closed", hostPort())));
            }
            final SslOptions sslOptions = options.get(SSL_OPTIONS);
            // StartTLS is used only when SSL options are present and the StartTLS flag is set; SSL
            // options alone make the transport connect over TLS directly.
            final boolean useStartTls = sslOptions != null && options.get(LDAP_CLIENT_SSL_USE_STARTTLS);
            // With StartTLS the transport connects in clear; TLS is installed by the StartTLS exchange.
            final Options connectOptions = useStartTls ? Options.copyOf(options).reset(SSL_OPTIONS) : options;
            Single<LdapSocket> socket = transport.connect(host, port, connectOptions);
            final Duration connectTimeout = options.get(CONNECT_TIMEOUT);
            // The timeout runs on the client's executor, and its TimeoutException is mapped to
            // CLIENT_SIDE_CONNECT_ERROR by the step below, like any other connect failure.
            if (!isDisabled(connectTimeout)) {
                socket = socket.timeout(connectTimeout.to(MILLISECONDS), MILLISECONDS,
                        Schedulers.from(scheduler.get()));
            }
            return socket
                    .onErrorResumeNext(t -> Single.error(LdapException.newLdapException(
                            ResultCode.CLIENT_SIDE_CONNECT_ERROR,
                            LocalizableMessage.raw("Unable to connect to %s: %s", hostPort(), t), t)))
                    .flatMap(ldapSocket -> {
                        // Building the ClientSocket starts its read loop at once, so the StartTLS
                        // and bind responses sent during initialization can be received.
                        final ClientSocket clientSocket = new ClientSocket(ldapSocket);
                        // The socket is closed when its initialization fails or is cancelled.
                        final AtomicBoolean emitted = new AtomicBoolean();
                        // The emitted flag lets doOnDispose tell a cancelled initialization, which
                        // must close the socket, from a disposal after success, which leaves the
                        // socket to the caller.
                        return initialize(clientSocket, useStartTls ? sslOptions : null)
                                .toSingleDefault(clientSocket)
                                .doOnSuccess(s -> emitted.set(true))
                                .doOnError(t -> clientSocket.close())
                                .doOnDispose(() -> {
                                    if (!emitted.get()) {
                                        clientSocket.close();
                                    }
                                });
                    });
        });
    }

    /** Sends the StartTLS request and the pre-authentication bind request, when configured. */
    private Completable initialize(final ClientSocket socket, final SslOptions startTlsOptions) {
        // Steps are chained so the bind is sent only after StartTLS succeeds. A non-success result
        // of either step fails the send flow, and therefore the whole connect().
        Completable init = Completable.complete();
        if (startTlsOptions != null) {
            init = socket.send(Requests.newStartTlsExtendedRequest(startTlsOptions)).ignoreElements();
        }
        if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION)) {
            init = init.andThen(Completable.defer(() -> {
                BindRequest bindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST);
                // Identity comparison: when the option still holds its default, the factory is
                // asked for a fresh bind request on each connection.
                if (bindRequest == LDAP_CLIENT_AUTHN_BIND_REQUEST.getDefaultValue()) {
                    bindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY).get();
                }
                return socket.send(bindRequest).ignoreElements();
            }));
        }
        return init;
    }

    @Override
    public void close() {
        // compareAndSet makes close() idempotent and tells connect() to refuse new connections.
        if (isClosed.compareAndSet(false, true)) {
            if (requestTimeoutScheduler != null) {
                requestTimeoutScheduler.close();
            }
            if (keepAliveScheduler != null) {
                keepAliveScheduler.close();
                // Never null here, because the constructor sets both keep-alive schedulers
                // together.
                keepAliveTimeoutScheduler.close();
            }
            transport.close();
            scheduler.release();
        }
    }

    @Override
    public String toString() {
        return "LdapClient(" + hostPort() + ")";
    }

    private String hostPort() {
        return host + ":" + port;
    }

    /**
     * Returns a flow which fails with the provided error once the period of the scheduler has passed since
     * the subscription.
     *
     * @param <T> The type of the elements of the flow.
     * @param scheduler The scheduler whose period is the timeout.
     * @param error The error to signal.
     * @return The flow failing after the timeout.
     */
    public static <T> Flowable<T> timeout(final TimeoutScheduler scheduler, final LdapException error) {
        // The flow emits no items; it only fails. Each tick compares the elapsed time with the
        // period. For example, with a period of 3000 ms and start 10000, a tick at 12000 gives
        // 2000 and keeps waiting; a tick at 13050 gives 3050 and signals the error. The listener
        // returns false after cancellation or after the error, and true while still waiting.
        return Flowable.create(emitter -> {
            final long start = scheduler.now();
            final TimeoutScheduler.TimeoutEventListener listener = now -> {
                if (emitter.isCancelled()) {
                    return false;
                } else if (now - start >= scheduler.getPeriodMillis()) {
                    emitter.tryOnError(error);
                    return false;
                }
                return true;
            };
            // Used with takeUntil, this removes the listener as soon as the guarded flow ends, so
            // a finished request leaves no task on the scheduler.
            emitter.setCancellable(() -> scheduler.removeScheduledTask(listener));
            scheduler.scheduleAtFixedRate(listener);
        }, BackpressureStrategy.MISSING);
    }

    /**
     * Returns the error of a request which timed out.
     *
     * @param timeoutMillis The timeout in milliseconds.
     * @return The CLIENT_SIDE_TIMEOUT error.
     */
    public static LdapException newRequestTimeoutException(final long timeoutMillis) {
        // The message quotes the configured period, not the time actually measured.
        return errorNoStack(ResultCode.CLIENT_SIDE_TIMEOUT,
                LocalizableMessage.raw("The request has failed to complete within %d ms", timeoutMillis));
    }

    /**
     * Returns an error without stack trace.
     *
     * @param resultCode The result code of the error.
     * @param message The diagnostic message of the error.
     * @return The error.
     */
    public static LdapException errorNoStack(final ResultCode resultCode, final LocalizableMessage message) {
        final LdapException e = LdapException.newLdapException(resultCode, message);
        // The stack trace is emptied, so the error shows only its result code and message.
        e.setStackTrace(new StackTraceElement[0]);
        return e;
    }

    /** A connection over an {@link LdapSocket}: one read loop dispatches the responses by message id. */
    private final class ClientSocket implements LdapClientSocket {
        private final LdapSocket socket;
        private final ConnectionState state = new ConnectionState();
        /**
         * Ids start at 1 because id 0 marks unsolicited notifications in handleMessage. Requests,
         * abandons, unbinds and keep-alive searches all draw from this one counter.
         */
        private final AtomicInteger nextMessageId = new AtomicInteger(1);
        /**
         * An entry lives from registration until the final result, a failure or a cancellation;
         * each path removes it, and only the path whose removal succeeds ends the emitter.
         */
        private final Map<Integer, FlowableEmitter<Response>> pendingRequests = new ConcurrentHashMap<>();
        private final AtomicBoolean closing = new AtomicBoolean();
        /** The error which failed the connection: a close after it fails pending requests with it. */
        private volatile LdapException connectionError;
        private final Disposable readLoop;
        private final TimeoutScheduler.TimeoutEventListener keepAlive;

        ClientSocket(final LdapSocket socket) {
            this.socket = socket;
            // Completion of the read stream is handled like an error, with RxSocket.REMOTE_CLOSE
            // as the cause.
            this.readLoop = socket.read().subscribe(this::handleMessage, this::handleReadError,
                    () -> handleReadError(RxSocket.REMOTE_CLOSE));
            if (keepAliveScheduler != null) {
                // Sends one keep-alive search on each interval tick, and returns false once the
                // connection is no longer valid.
                keepAlive = currentTime -> {
                    if (!state.isValid()) {
                        return false;
                    }
                    sendKeepAlive();
                    return true;
                };
                keepAliveScheduler.scheduleAtFixedRate(keepAlive);
            } else {
                keepAlive = null;
            }
        }

        @Override
        public Flowable<Response> send(final Request request, final RequestHandle handle) {
            Flowable<Response> responses = send0(request);
            // Abandon and unbind get no server response, and a persistent search may run without
            // end, so only the other requests are given the timeout.
            if (requestTimeoutScheduler != null && !(request instanceof AbandonRequest)
                    && !(request instanceof UnbindRequest) && !Requests.isPersistentSearch(request)) {
                // When the timeout fires, takeUntil ends the responses with the error and cancels
                // the upstream, and that cancellation abandons the request on the server.
                responses = responses.takeUntil(timeout(requestTimeoutScheduler,
                        newRequestTimeoutException(requestTimeoutScheduler.getPeriodMillis())));
            }
            return handle.monitorRequestState(responses);
        }

        private Flowable<Response> send0(final Request request) {
            if (request instanceof UnbindRequest) {
                // The flow completes without items once the socket is closed; no response is
                // awaited.
                return Flowable.fromAction(() -> close((UnbindRequest) request, null));
            } else if (request instanceof AbandonRequest) {
                // An abandon gets its own message id but no pendingRequests entry, since the
                // server never answers it; the flow completes once the write does.
                return state.ensureSocketNotClosed()
                            .andThen(Completable.defer(() -> write(nextMessageId.getAndIncrement(), request)))
                            .toFlowable();
            }
            // BUFFER keeps responses that the read loop delivers faster than the subscriber
            // consumes them.
            return state.ensureSocketNotClosed().andThen(Flowable.<Response>create(emitter -> {
                final int messageId = nextMessageId.getAndIncrement();
                // The emitter is registered before the write, so a fast response always finds it.
                pendingRequests.put(messageId, emitter);
                // Cancelling a pending request abandons it; a request which has ended is no longer pending.
                emitter.setCancellable(() -> {
                    // The two-argument remove succeeds only while the request is still pending, so
                    // a request ended by its result or by a failure is never abandoned. Errors of
                    // the abandon write are dropped.
                    if (pendingRequests.remove(messageId, emitter) && state.isValid()) {
                        write(nextMessageId.getAndIncrement(), Requests.newAbandonRequest(messageId))
                                .onErrorComplete().subscribe();
                    }
                });
                // The connection may have failed or closed while the request was being registered.
                if (!state.isValid()) {
                    // ensureSocketNotClosed fails here because the state is invalid, and that
                    // error ends this request.
                    state.ensureSocketNotClosed().subscribe(() -> { }, e -> failRequest(messageId, e));
                    return;
                }
                // A write which fails breaks the connection, not only this request.
                write(messageId, request).subscribe(() -> { },
                        e -> handleConnectionError(false, LdapException.newLdapException(e)));
            }, BackpressureStrategy.BUFFER));
        }

        private Completable write(final int messageId, final Request request) {
            // Wraps the request in an LDAP message under the given id before writing it.
            return socket.write(LdapMessage.newRequestMessage(messageId, request));
        }

        private void failRequest(final int messageId, final Throwable error) {
            // Removing before signalling ensures that only one caller ends the emitter, even when
            // a result and a failure race.
            final FlowableEmitter<Response> emitter = pendingRequests.remove(messageId);
            if (emitter != null) {
                emitter.tryOnError(LdapException.newLdapException(error));
            }
        }

        private void failPendingRequests(final Throwable error) {
            // Each request is removed as it is failed, so a repeated call finds nothing left to
            // fail.
            for (final Integer messageId : pendingRequests.keySet()) {
                failRequest(messageId, error);
            }
        }

        private void handleMessage(final LdapMessage message) {
            final int messageId = message.getMessageId();
            final ProtocolOp op = message.getProtocolOp();
            // Message id 0 carries unsolicited notifications. A notice of disconnection fails the
            // connection, other extended results go to the state, and any other operation is
            // ignored.
            if (messageId == 0) {
                if (op instanceof ExtendedResult) {
                    final ExtendedResult notification = (ExtendedResult) op;
                    if (NOTICE_OF_DISCONNECTION_OID.equals(notification.getOid())) {
                        handleConnectionError(true, LdapException.newLdapException(notification));
                    } else {
                        state.handleUnsolicitedNotification(notification);
                    }
                }
                return;
            }
            final FlowableEmitter<Response> emitter = pendingRequests.get(messageId);
            if (emitter == null || !(op instanceof Response)) {
                // A late response to an abandoned request.
                return;
            }
            final Response response = (Response) op;
            // Entries, references and intermediate responses pass through without ending the flow;
            // only a Result ends it.
            if (!(response instanceof Result)) {
                emitter.onNext(response);
            } else if (pendingRequests.remove(messageId, emitter)) {
                final Result result = (Result) response;
                // A success is emitted and then completes the flow; any other result code ends it
                // with an LdapException carrying the result.
                if (result.isSuccess()) {
                    emitter.onNext(result);
                    emitter.onComplete();
                } else {
                    emitter.tryOnError(LdapException.newLdapException(result));
                }
            }
        }

        private void handleReadError(final Throwable error) {
            handleConnectionError(false, LdapException.newLdapException(error));
        }

        /**
         * Fails the connection: tells the listeners, fails the pending requests and closes the socket.
         */
        private void handleConnectionError(final boolean isDisconnectNotification, final LdapException error) {
            // Recorded first, so a close() that follows fails the pending requests with this
            // error.
            connectionError = error;
            state.handleConnectionError(isDisconnectNotification, error);
            failPendingRequests(error);
            removeKeepAlive();
            // Errors from closing the socket are dropped, since the connection has already failed.
            socket.closeWithReason(error).onErrorComplete().subscribe();
        }

        private void sendKeepAlive() {
            // A new error is built for each keep-alive, so the identity check below matches only
            // this keep-alive's own timeout.
            final LdapException timeoutError = errorNoStack(ResultCode.CLIENT_SIDE_SERVER_DOWN,
                    LocalizableMessage.raw("The server %s did not answer the keep-alive request within %d ms",
                            hostPort(), keepAliveTimeoutScheduler.getPeriodMillis()));
            // send0 bypasses the request timeout; the keep-alive timeout applies instead.
            send0(options.get(LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST))
                    .takeUntil(timeout(keepAliveTimeoutScheduler, timeoutError))
                    .ignoreElements()
                    .subscribe(() -> { }, e -> {
                        // Other errors, such as a non-success search result, leave the connection
                        // up; only a missing answer fails it.
                        if (e == timeoutError) {
                            handleConnectionError(false, timeoutError);
                        }
                    });
        }

        private void removeKeepAlive() {
            if (keepAlive != null) {
                // Stops further keep-alive ticks for this socket.
                keepAliveScheduler.removeScheduledTask(keepAlive);
            }
        }

        @Override
        public boolean isValid() {
            return state.isValid();
        }

        @Override
        public boolean isClosed() {
            return state.isClosed();
        }

        @Override
        public void addConnectionEventListener(final ConnectionEventListener listener) {
            state.addConnectionEventListener(listener);
        }

        @Override
        public void removeConnectionEventListener(final ConnectionEventListener listener) {
            state.removeConnectionEventListener(listener);
        }

        @Override
        public void close(final UnbindRequest request, final String reason) {
            // Only the first close runs; later calls return at once.
            if (!closing.compareAndSet(false, true)) {
                return;
            }
            // Captured before the state is marked closed, so an unbind is written only if the
            // connection was still usable.
            final boolean wasValid = state.isValid();
            state.handleConnectionClosed();
            removeKeepAlive();
            // Responses that arrive after this point are no longer dispatched, so the pending
            // requests are failed below.
            readLoop.dispose();
            final Completable unbind = wasValid && request != null
                    ? write(nextMessageId.getAndIncrement(), request).onErrorComplete()
                    : Completable.complete();
            // Errors of the unbind write and of the socket close are dropped. The pending requests
            // then fail with connectionError if the connection had failed, and otherwise with
            // CLIENT_SIDE_USER_CANCELLED and the given reason or a default message.
            unbind.andThen(socket.closeWithReason(RxSocket.LOCAL_CLOSE))
                  .onErrorComplete()
                  .subscribe(() -> failPendingRequests(connectionError != null ? connectionError
                          : LdapException.newLdapException(ResultCode.CLIENT_SIDE_USER_CANCELLED,
                                  reason != null ? reason : "The connection has been closed")));
        }

        @Override
        public String toString() {
            return "LdapClientSocket(" + hostPort() + ")";
        }
    }
}
