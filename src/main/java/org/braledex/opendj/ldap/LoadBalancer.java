package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.AVAILABILITY_CHECK_TIMEOUT;
import static com.braledex.opendj.ldap.CoreMessages.DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LOAD_BALANCER_EVENT_PROCESSING;
import static com.braledex.opendj.ldap.CoreMessages.ERR_NO_OPERATIONAL_CONNECTION_FACTORIES;
import static com.braledex.opendj.ldap.CoreMessages.WARN_DECODING_AFFINITY_CONTROL;
import static com.braledex.opendj.util.StaticUtils.DEFAULT_SCHEDULER;
import static io.reactivex.rxjava3.core.Flowable.using;
import static io.reactivex.rxjava3.core.Single.defer;
import static java.util.concurrent.ConcurrentHashMap.newKeySet;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.stream.Collectors.toUnmodifiableList;
import static org.braledex.opendj.ldap.Functions.emptyConsumer;
import static org.braledex.opendj.ldap.LdapClientImpl.errorNoStack;
import static org.braledex.opendj.ldap.LdapClientImpl.newRequestTimeoutException;
import static org.braledex.opendj.ldap.LdapClientImpl.timeout;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_EVENT_LISTENER;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_SCHEDULER;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_CONNECT_ERROR;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_SERVER_DOWN;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_TIMEOUT;
import static org.braledex.opendj.ldap.ResultCode.UNAVAILABLE;
import static org.braledex.opendj.ldap.ResultCode.UNWILLING_TO_PERFORM;
import static org.braledex.opendj.ldap.Utils.tryWithSingle;
import static org.braledex.opendj.ldap.messages.Request.RequestType.BIND;
import static org.braledex.opendj.ldap.messages.Request.RequestType.COMPARE;
import static org.braledex.opendj.ldap.messages.Request.RequestType.SEARCH;
import static org.braledex.opendj.ldap.messages.Requests.copyOfBindRequest;
import static org.braledex.opendj.ldap.messages.Requests.dnOfRequest;
import static org.braledex.opendj.ldap.messages.Requests.isCancel;
import static org.braledex.opendj.ldap.messages.Requests.isPersistentSearch;
import static org.braledex.opendj.ldap.messages.Requests.newUnbindRequest;
import static org.braledex.opendj.ldap.messages.Requests.shallowCopyOfRequest;
import static org.braledex.opendj.ldap.messages.Requests.unmodifiableBindRequest;
import static org.braledex.util.Closeables.closeSilently;

import com.braledex.opendj.ldap.controls.AffinityControl;
import com.braledex.opendj.util.ReferenceCountedObject;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Closeable;
import java.time.Clock;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Request.RequestType;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;

/**
 * A load balancer implements load balancing of requests over a set of {@link LdapClient}.
 * <p>
 * The load balancer can dispatch requests amongst a set of connection factories according to the specified strategy
 * used to construct this load balancer. If all added connection factories are unavailable then
 * attempts to obtain a connection will result in a {@code CLIENT_SIDE_CONNECT_ERROR} LdapException.
 */
final class LoadBalancer implements LdapClient {

    /** Maximum delay between retries when an error occurs. */
    private static final int MAXIMUM_DELAY_SECOND_BETWEEN_RETRY = 10;

    /** ResultCode inducing the server is unavailable. */
    private static final Set<ResultCode> SERVER_UNAVAILABLE =
            Set.of(UNAVAILABLE, CLIENT_SIDE_TIMEOUT, CLIENT_SIDE_CONNECT_ERROR, CLIENT_SIDE_SERVER_DOWN);

    /** ResultCode where it's not possible to know if the request is safely retryable. */
    private static final Set<ResultCode> UNKNOWN_STATUS =
            Set.of(CLIENT_SIDE_TIMEOUT, CLIENT_SIDE_CONNECT_ERROR, CLIENT_SIDE_SERVER_DOWN);

    /** Request types that can be executed several times without risk. */
    private static final EnumSet<RequestType> SAFELY_RETRYABLE_REQUEST_TYPES = EnumSet.of(BIND, COMPARE, SEARCH);

    /**
     * Represents a snapshot statistics for the load balancer.
     * <p>
     * Once created, this object is thread safe and may be used to get consistent statistics for the load balancer.
     */
    public static final class Statistics {
        private final int numberOfServers;
        private final int numberOfUnavailableServers;

        Statistics(final int numberOfServers, final int numberOfUnavailableServers) {
            this.numberOfServers = numberOfServers;
            this.numberOfUnavailableServers = numberOfUnavailableServers;
        }

        /**
         * Returns the total number of servers the load balancer knows about.
         *
         * @return Returns the total number of servers the load balancer knows about.
         */
        public int getNumberOfServers() {
            return numberOfServers;
        }

        /**
         * Returns the number of servers the load balancer knows about that are reported to be unavailable.
         *
         * @return Returns the number of servers the load balancer knows about that are reported to be unavailable.
         */
        public int getNumberOfUnavailableServers() {
            return numberOfUnavailableServers;
        }
    }

    LoadBalancer(final String loadBalancerName, final Collection<? extends LdapClient> clients, final Options options,
            final Strategy strategy) {
        Reject.ifNull(loadBalancerName, clients, options);
        this.loadBalancerName = loadBalancerName;
        final ScheduledExecutorService loadBalancerScheduler = options.get(LOAD_BALANCER_SCHEDULER);
        // A caller-supplied executor is wrapped with a no-op release, so closing the load balancer
        // never shuts it down. Otherwise the shared reference-counted default is used.
        this.refCountScheduler = loadBalancerScheduler != null
                ? new ReferenceCountedObject<>(() -> loadBalancerScheduler, emptyConsumer())
                : DEFAULT_SCHEDULER;
        // Acquired once for the load balancer's lifetime and released in close.
        this.scheduler = refCountScheduler.acquire();
        this.listener = options.get(LOAD_BALANCER_EVENT_LISTENER);
        this.strategy = strategy;

        final Duration requestTimeout = options.get(LDAP_CLIENT_REQUEST_TIMEOUT);
        // A zero timeout disables the request timeout, because Flowable.never never ends
        // takeUntil.
        this.requestTimeoutMonitor = requestTimeout.getValue() != 0
                ? timeout(new TimeoutScheduler(scheduler, requestTimeout),
                        newRequestTimeoutException(requestTimeout.to(MILLISECONDS)))
                : Flowable.never();

        // Starts with every server counted as unavailable. Each MonitoredLdapClient constructor
        // calls notifyAvailable, which flips its flag from false and decrements this count, so the
        // count is 0 once construction ends. This assignment must therefore stay before the
        // clients are built. scheduler must also be set first, because the clients use it to
        // create their timers.
        this.unavailableServersCount = clients.size();
        this.monitoredLdapClients =
                clients.stream().map(client -> new MonitoredLdapClient(client, options)).collect(toUnmodifiableList());
    }

    /** Returns a snapshot of the statistics of the current load balancer. */
    public Statistics getStatistics() {
        synchronized (stateLock) {
            // Both values are read under stateLock so the snapshot stays consistent.
            return new Statistics(monitoredLdapClients.size(), unavailableServersCount);
        }
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return connectSingle;
    }

    private LdapClientSocket connect0() throws LdapException {
        // Fails fast when every server is down. Otherwise the logical socket is returned without
        // connecting; a connection is opened per request.
        if (areAllServersUnavailable()) {
            throw noOperationalConnectionFactoriesException();
        }
        return new LoadBalancedLdapClientSocket();
    }

    /** Closes this load balancer and any underlying connection factories. */
    @Override
    public void close() {
        // compareAndSet makes close run only once.
        if (isClosed.compareAndSet(false, true)) {
            synchronized (stateLock) {
                scheduler.release();
            }
            closeSilently(monitoredLdapClients);
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getLoadBalancerName());
        builder.append('(');
        Strings.joinAsString(builder, ",", monitoredLdapClients);
        builder.append(')');
        return builder.toString();
    }

    /**
     * This class wraps a LdapClient provided during load balancer creation to monitor their status and number of pending
     * requests.
     * <p>
     * The {@link LoadBalancerEventListener} provided during load balancer creation is also
     * notified when the monitored ldap client become online or offline.
     * <p>
     * This class also periodically checks the availability of the ldap client at a configured interval, by sending a
     * search request over a new connection to see if data could be returned by the ldap client.
     * <p>
     * A configured timeout limits the configured availability check attempts. If in turn a search result is returned
     * before this timeout, this ldap client is said to be available and ready to process load balanced requests.
     * <p>
     * Otherwise, no search result is returned before the configured timeout, then this ldap client is said to be
     * unavailable, and the load balancer won't send it any new requests.
     */
    private final class MonitoredLdapClient implements LdapClient, Destination {
        private final class MonitoredLdapClientSocket implements LdapClientSocket {
            private final LdapClientSocket delegate;

            MonitoredLdapClientSocket(final LdapClientSocket delegate) {
                this.delegate = delegate;
                // Registered so that notifyUnavailable can unbind it. The connect itself counts as
                // a response from the server.
                connectedSockets.add(delegate);
                recordResponseReceivedTime();
            }

            @Override
            public Flowable<Response> send(final Request request, final RequestHandle handle) {
                // The count rises on subscribe and falls in doFinally, so completion, error and
                // cancellation all release it. The least-requests strategy reads this count.
                return delegate.send(request, handle)
                        .doOnSubscribe(__ -> activeRequestsCount.incrementAndGet())
                        .doOnNext(__ -> recordResponseReceivedTime())
                        .doOnError(err -> {
                            final LdapException ex = newLdapException(err);
                            final ResultCode rc = ex.getResultCode();
                            // Client-side errors prove nothing about the server. Any other error
                            // is a reply and counts as activity for isReturningResponses.
                            if (!rc.isClientError()) {
                                recordResponseReceivedTime();
                            }
                            // These codes take the server offline until an availability check
                            // succeeds.
                            if (SERVER_UNAVAILABLE.contains(rc)) {
                                notifyUnavailable(err);
                            }
                        })
                        .doFinally(activeRequestsCount::decrementAndGet);
            }

            @Override
            public boolean isValid() {
                return delegate.isValid();
            }

            @Override
            public boolean isClosed() {
                return delegate.isClosed();
            }

            @Override
            public void addConnectionEventListener(final ConnectionEventListener listener) {
                delegate.addConnectionEventListener(listener);
            }

            @Override
            public void removeConnectionEventListener(final ConnectionEventListener listener) {
                delegate.removeConnectionEventListener(listener);
            }

            @Override
            public void close(final UnbindRequest request, final String reason) {
                delegate.close(request, reason);
                connectedSockets.remove(delegate);
            }

            @Override
            public void close() {
                delegate.close();
                connectedSockets.remove(delegate);
            }
        }

        private final LdapClient client;
        private final AtomicBoolean isAvailable = new AtomicBoolean();
        private final AtomicInteger activeRequestsCount = new AtomicInteger();
        private final AtomicLong lastResponseReceivedNs = new AtomicLong();
        private final Set<LdapClientSocket> connectedSockets = newKeySet();
        private final SearchRequest availabilityCheckSearchRequest;
        private final TimeoutScheduler availabilityCheckIntervalScheduler;
        private final TimeoutScheduler availabilityCheckTimeoutScheduler;
        private final Flowable<LdapMessage> availabilityCheckTimeoutMonitor;
        private final Supplier<BindRequest> availabilityCheckBindRequest;
        private final long availabilityCheckTimeoutNs;
        private final long availabilityCheckIntervalNs;

        private MonitoredLdapClient(final LdapClient client, final Options options) {
            this.client = client;

            final Duration availabilityCheckInterval = options.get(LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL);
            this.availabilityCheckIntervalNs = availabilityCheckInterval.to(NANOSECONDS);
            this.availabilityCheckIntervalScheduler = new TimeoutScheduler(scheduler, availabilityCheckInterval);

            final Duration availabilityCheckTimeout = options.get(LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT);
            this.availabilityCheckTimeoutNs = availabilityCheckTimeout.to(NANOSECONDS);
            this.availabilityCheckTimeoutScheduler = new TimeoutScheduler(scheduler, availabilityCheckTimeout);
            this.availabilityCheckTimeoutMonitor = timeout(availabilityCheckTimeoutScheduler,
                    errorNoStack(CLIENT_SIDE_SERVER_DOWN, AVAILABILITY_CHECK_TIMEOUT.get(
                            availabilityCheckTimeout.to(MILLISECONDS))));

            this.availabilityCheckSearchRequest = options.get(LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST);
            // With pre-authentication enabled, the availability check sends no bind.
            if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION)) {
                availabilityCheckBindRequest = null;
            } else {
                final BindRequest bindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST);
                // Reference comparison with the default. An explicitly configured bind request is
                // copied and frozen once. Otherwise the factory is asked for a bind request on
                // every check.
                if (bindRequest != LDAP_CLIENT_AUTHN_BIND_REQUEST.getDefaultValue()) {
                    // Use immutable bind request, with the reduced overhead of the factory pattern.
                    final BindRequest unmodifiable = unmodifiableBindRequest(copyOfBindRequest(bindRequest));
                    availabilityCheckBindRequest = () -> unmodifiable;
                } else {
                    availabilityCheckBindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY);
                }
            }

            // A new server is marked available before its first check runs, so a load balancer can
            // route requests as soon as it is built.
            notifyAvailable();
            startAvailabilityCheck();
        }

        @Override
        public boolean isAvailable() {
            return isAvailable.get();
        }

        @Override
        public int getActiveRequestsCount() {
            return activeRequestsCount.get();
        }

        @Override
        public Single<LdapClientSocket> connect() {
            return client.connect().map(socket -> new MonitoredLdapClientSocket(socket));
        }

        private void recordResponseReceivedTime() {
            lastResponseReceivedNs.set(System.nanoTime());
        }

        /**
         * Starts verifying this ldap client availability by scheduling availability requests.
         * <ol>
         *   <li>Schedule an availability check request according to configured interval</li>
         *   <li>Attempt to send an availability check request over a new connection before the configured timeout</li>
         * </ol>
         */
        private void startAvailabilityCheck() {
            availabilityCheckIntervalScheduler.scheduleAtFixedRate(this::sendAvailabilityCheckRequest);
        }

        /**
         * A fresh connection is opened for every check. A search result before the timeout marks
         * the server available. A failure or the timeout error (CLIENT_SIDE_SERVER_DOWN) marks it
         * unavailable.
         */
        private boolean sendAvailabilityCheckRequest(final long currentTimeIgnored) {
            // Always use a new connection because the connection state is unknown here.
            tryWithSingle(client.connect(),
                    s -> sendOptionalBind(s).andThen(s.searchSingleEntry(availabilityCheckSearchRequest)))
                    .takeUntil(availabilityCheckTimeoutMonitor)
                    .ignoreElement()
                    .subscribe(this::notifyAvailable, this::notifyUnavailable);
            return true;
        }

        private Completable sendOptionalBind(final LdapClientSocket socket) {
            return availabilityCheckBindRequest != null
                    ? socket.send(availabilityCheckBindRequest.get()).ignoreElements()
                    : Completable.complete();
        }

        @Override
        public void close() {
            availabilityCheckIntervalScheduler.close();
            availabilityCheckTimeoutScheduler.close();
            client.close();
        }

        @Override
        public String toString() {
            return client.toString();
        }

        /** Verifies this ldap client availability immediately without having to wait for the next check interval. */
        private synchronized void checkIfAvailable() {
            if (!isAvailable.get()) {
                logger.debug(LocalizableMessage.raw("Attempting availability check to unavailable server '%s'", this));
                sendAvailabilityCheckRequest(0);
            }
        }

        private void setClock(final Clock clock) {
            availabilityCheckTimeoutScheduler.setClock(clock);
            availabilityCheckIntervalScheduler.setClock(clock);
        }

        private void notifyUnavailable(final Throwable err) {
            final LdapException error = newLdapException(err);
            // Written on every failure, including while already offline, so the
            // no-operational-servers error reports the most recent one.
            lastFailure = error;
            // getAndSet makes the listener call and the count change happen once per
            // online-to-offline change, even when several failures race.
            if (isAvailable.getAndSet(false)) {
                /*
                 * If this is the first time the LDAP client goes offline then notify the load balancing
                 * event listener.
                 */
                synchronized (listenerLock) {
                    try {
                        listener.handleLdapClientOffline(client, error);
                    } catch (RuntimeException e) {
                        handleListenerException(e);
                    }
                }
                synchronized (stateLock) {
                    unavailableServersCount++;
                    logger.debug(LocalizableMessage.raw("The server is unavailable"));
                }
            }
            // Remaining connections are unbound when the error came from the server side. They are
            // also unbound when nothing has answered for longer than one check interval plus one
            // check timeout; for example, with an interval of 10 s and a timeout of 3 s that means
            // more than 13 s of silence.
            boolean closeRemainingConnections = !error.getResultCode().isClientError() || !isReturningResponses();
            if (closeRemainingConnections) {
                // Close all remaining connections
                connectedSockets.forEach(socket -> socket.send(newUnbindRequest()).subscribe(__ -> {}, __ -> {}));
            }
        }

        private boolean isReturningResponses() {
            long nowNs = System.nanoTime();
            long idleDurationNs = nowNs - lastResponseReceivedNs.get();
            // The check passes when the time since the last response is no more than one interval
            // plus one timeout.
            return idleDurationNs <= availabilityCheckIntervalNs + availabilityCheckTimeoutNs;
        }

        private void notifyAvailable() {
            recordResponseReceivedTime();
            // The constructor's call flips false to true, which is how each server leaves the
            // initial unavailable count.
            if (!isAvailable.getAndSet(true)) {
                /*
                 * If the LDAP client was previously offline then notify the load balancing event listener.
                 */
                synchronized (listenerLock) {
                    try {
                        listener.handleLdapClientOnline(client);
                    } catch (RuntimeException e) {
                        handleListenerException(e);
                    }
                }
                synchronized (stateLock) {
                    unavailableServersCount--;
                    logger.debug(LocalizableMessage.raw("The server is available"));
                }
            }
        }

        private void handleListenerException(final RuntimeException e) {
            logger.error(ERR_LOAD_BALANCER_EVENT_PROCESSING, e);
        }
    }

    /** Monitored client. */
    @VisibleForTesting
    interface Destination {
        boolean isAvailable();
        int getActiveRequestsCount();
    }

    /** Represents the {@link LdapClient} wrapped around the monitored LDAP client. */
    private final List<MonitoredLdapClient> monitoredLdapClients;

    /** The last exception. */
    private volatile LdapException lastFailure;

    /** The name which uniquely identifies this load balancer. */
    private final String loadBalancerName;

    /** Indicates whether this load balancer was closed. */
    private final AtomicBoolean isClosed = new AtomicBoolean();

    /** Prevents concurrent load balancing event listeners. */
    private final Object listenerLock = new Object();

    /** The load balancing event listener. */
    @GuardedBy("listenerLock")
    private final LoadBalancerEventListener listener;

    private final Object stateLock = new Object();

    @GuardedBy("stateLock")
    private int unavailableServersCount;

    /** Scheduler for load balancer resources. */
    @GuardedBy("stateLock")
    private final ReferenceCountedObject<ScheduledExecutorService> refCountScheduler;

    /** Scheduler for load balancer resources. */
    private final ReferenceCountedObject.Reference<ScheduledExecutorService> scheduler;

    /** Timer used to cancel requests when not answer has been retrieved within the operation timeout. */
    private final Flowable<Response> requestTimeoutMonitor;

    /** The strategy used to partition the requests. */
    private final Strategy strategy;

    /**
     * fromCallable runs connect0 on each subscription, so one Single can be shared by all callers.
     */
    private final Single<LdapClientSocket> connectSingle = Single.fromCallable(this::connect0);

    /**
     * Returns {@code true} if the monitored server at the given index is currently available.
     *
     * @return Returns {@code true} if the monitored server at the given index is currently available.
     */
    @VisibleForTesting
    boolean monitoredClientIsAvailable(final int index) {
        return monitoredLdapClients.get(index).isAvailable.get();
    }

    @VisibleForTesting
    void checkIfServersAreAvailable() {
        for (final MonitoredLdapClient client : monitoredLdapClients) {
            client.checkIfAvailable();
        }
    }

    @VisibleForTesting
    LoadBalancer setClock(final Clock clock) {
        for (final MonitoredLdapClient client : monitoredLdapClients) {
            client.setClock(clock);
        }
        return this;
    }

    private boolean areAllServersUnavailable() {
        synchronized (stateLock) {
            return unavailableServersCount == monitoredLdapClients.size();
        }
    }

    private String getLoadBalancerName() {
        return loadBalancerName;
    }

    /** Strategy capable of placing the request in the given LDAP client destination list. */
    @VisibleForTesting
    interface Strategy {

        /** The maximum number of alternative destinations tried before reverting to a stateless strategy. */
        int REDISTRIBUTE_MAX_ATTEMPT = 10;

        <T extends Destination> PartitionedRequest<T> partition(Request request, List<T> destinations);

        static <T extends Destination> PartitionedRequest<T> partitionByDn(final Dn dn, final Request request,
                final List<T> destinations) {
            return partitionByHash(dn.hashCode(), request, destinations);
        }

        static <T extends Destination> PartitionedRequest<T> partitionByHash(final int hash, final Request request,
                final List<T> destinations) {
            /*
             * Compute a partition id. If a partition is unavailable or invalid attempt to find another one but after a
             * certain amount of time, revert back to stateless strategy.
             */
            for (int alternative = 0; alternative < REDISTRIBUTE_MAX_ATTEMPT; alternative++) {
                final int partitionId = hashToPartitionId(hash, alternative, destinations);
                final T destination = destinations.get(partitionId);
                if (destination.isAvailable()) {
                    return new PartitionedRequest<>(request, destination);
                }
            }
            /*
             * Use fallback stateless strategy
             * Prefer a stateless strategy which will redistribute incoming requests on healthy servers, until failing
             * server is back online.
             */
            return StatelessStrategy.FAILOVER_STRATEGY.partition(request, destinations);
        }

        private static <T extends Destination> int hashToPartitionId(final int hashCode, final int alternativeAttempt,
                final List<T> destinations) {
            // Attempt 0 uses the plain hash, so the first choice for a key is always abs(hash) %
            // size. Later attempts rehash with the attempt number so that the same key can land on
            // a different destination.
            final int fnvHashCode = alternativeAttempt == 0 ? hashCode : fnvHash(hashCode, alternativeAttempt);
            // Math.abs(Integer.MIN_VALUE) is still negative and would give a negative index, so
            // that one hash is sent to partition 0. Otherwise, for example, hash -7 over 3
            // destinations gives 7 % 3 = 1. An empty destination list makes the modulo throw
            // ArithmeticException, so callers must pass at least one destination.
            return fnvHashCode == Integer.MIN_VALUE
                    ? 0
                    : Math.abs(fnvHashCode) % destinations.size();
        }

        int FNV_OFFSET_BASIS = 0x811c9dc5;
        int FNV_PRIME = 0x01000193;

        private static int fnvHash(final int hash, final int attempt) {
            // The attempt number goes in before the four bytes of the hash, most significant byte
            // first. This makes each alternative give its own sequence for the same key. The
            // result is deterministic, so every request with the same key tries destinations in
            // the same order.
            int fnv = nextFnv(FNV_OFFSET_BASIS, attempt);
            fnv = nextFnv(fnv, hash >> 24 & 0xFF);
            fnv = nextFnv(fnv, hash >> 16 & 0xFF);
            fnv = nextFnv(fnv, hash >> 8 & 0xFF);
            fnv = nextFnv(fnv, hash & 0xFF);
            return fnv;
        }

        /**
         * Folds one value into the running hash: xor, multiply by FNV_PRIME with int wrap-around,
         * then combine the product shifted right 13 and left 19.
         */
        private static int nextFnv(final int h, final int b) {
            final int hash = (h ^ b) * FNV_PRIME;
            return (hash >> 13) | (hash << 19);
        }
    }

    /**
     * Enum based factory for stateless strategies instances.
     */
    enum StatelessStrategy implements Strategy {
        ENTRY_AFFINITY_STRATEGY {
            @Override
            public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                    final List<T> destinations) {
                // Searches below the base object span many entries, so they are spread by load
                // rather than pinned by DN.
                if (!isSubordinateSearch(request)) {
                    final Dn dn = dnOfRequest(request);
                    if (dn != null) {
                        return Strategy.partitionByDn(dn, request, destinations);
                    }
                }
                return LEAST_REQUESTS_STRATEGY.partition(request, destinations);
            }
        },

        FAILOVER_STRATEGY {
            @Override
            public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                    final List<T> destinations) {
                for (final T destination : destinations) {
                    if (destination.isAvailable()) {
                        return new PartitionedRequest<>(request, destination);
                    }
                }
                // With no available destination, the first one is still returned. Its connect
                // attempt then fails and marks it unavailable again, rather than failing here.
                return new PartitionedRequest<>(request, destinations.get(0));
            }
        },

        LEAST_REQUESTS_STRATEGY {
            private final Strategy strategy = new LeastRequestsStrategy(ThreadLocalRandom.current()::nextInt);

            @Override
            public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                    final List<T> destinations) {
                return strategy.partition(request, destinations);
            }
        },
        ;
    }

    /**
     * Strategy that dispatches requests to the available destination with the fewest active requests, or based on
     * their affinity token when one is provided.
     */
    static final class LeastRequestsStrategy implements Strategy {
        private final IntUnaryOperator idleSelector;

        LeastRequestsStrategy(final IntUnaryOperator idleSelector) {
            this.idleSelector = idleSelector;
        }

        @Override
        public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                final List<T> destinations) {
            final ByteSequence affinity = parseAffinityRequestControl(request);
            if (affinity != null) {
                return partitionByAffinity(request, affinity, destinations);
            }

            //Limit the number of calls to destinations.get and isAvailable to speed up business logic.
            T candidate = destinations.get(idleSelector.applyAsInt(destinations.size()));
            // An unavailable random pick gets Integer.MAX_VALUE so that any available destination
            // beats it in the scan below. If every destination is unavailable, the random pick is
            // returned anyway.
            int requestCount = candidate.isAvailable() ? candidate.getActiveRequestsCount() : Integer.MAX_VALUE;
            // No destination can have fewer than zero active requests, so the scan is skipped.
            if (requestCount == 0) {
                return new PartitionedRequest<>(request, candidate);
            }

            for (T destination : destinations) {
                //Prefer partition with the least request count and available
                if (destination.isAvailable()) {
                    final int count = destination.getActiveRequestsCount();
                    // Strict comparison keeps the earlier candidate on ties, so equal loads favour
                    // the random pick and then list order.
                    if (count < requestCount) {
                        requestCount = count;
                        candidate = destination;
                    }
                }
            }

            return new PartitionedRequest<>(request, candidate);
        }

        private static ByteSequence parseAffinityRequestControl(final Request request) {
            try {
                final AffinityControl control = request.getControl(AffinityControl.DECODER);
                return control != null ? control.getAffinityValue() : null;
            } catch (final DecodeException e) {
                /*
                 * If an incorrect affinity control is provided, just warn and
                 * bypass the load balancing strategy.
                 */
                logger.warn(WARN_DECODING_AFFINITY_CONTROL, e);
                return null;
            }
        }

        private static <T extends Destination> PartitionedRequest<T> partitionByAffinity(final Request request,
                final ByteSequence affinity,
                final List<T> destinations) {
            // Forwards a copy without the control of this OID. The hash still uses the affinity
            // value decoded from the original request.
            final Request cleanedRequest = shallowCopyOfRequest(request, AffinityControl.OID);
            return Strategy.partitionByHash(affinity.hashCode(), cleanedRequest, destinations);
        }
    }

    /**
     * Computes a partition for the provided request based on the affinity of the naming context.
     * <p>
     * If many base dns are served by the load balancer, the subtree affinity keeps the requests targeting the same
     * subtree to be dispatched to the same partition.
     */
    static final class SubtreeAffinityStrategy implements Strategy {
        private final Set<Dn> partitionBaseDns;

        SubtreeAffinityStrategy(final Collection<Dn> subTreeBaseDns) {
            this.partitionBaseDns = Set.copyOf(subTreeBaseDns);
        }

        @Override
        public <T extends Destination> PartitionedRequest<T> partition(final Request request, final List<T> destinations) {
            final Dn requestDn = dnOfRequest(request);
            if (requestDn == null) {
                //Not applicable to stateful strategy.
                return StatelessStrategy.LEAST_REQUESTS_STRATEGY.partition(request, destinations);
            }

            //Bubble search of request DN for closest parent or equal partition base DN
            Dn candidateBaseDn = requestDn;
            // Climbs one RDN at a time until it reaches a configured base DN or the empty root DN.
            // The root DN means that no configured base contains the request.
            while (!partitionBaseDns.contains(candidateBaseDn) && !candidateBaseDn.isEmpty()) {
                candidateBaseDn = candidateBaseDn.parent();
            }

            // The != is a reference comparison. It is true only when the loop climbed at least one
            // level, because a request DN that is itself a base DN keeps the same object. The
            // partition key is the DN one level below the matched base on the path to the request.
            // For example, with base dc=example,dc=com (size 2) and request
            // uid=a,ou=people,dc=example,dc=com (size 4), parent(4 - 2 - 1) gives
            // ou=people,dc=example,dc=com. All entries under ou=people then share a partition.
            if (!candidateBaseDn.isEmpty() && candidateBaseDn != requestDn) {
                final Dn partitionDn = requestDn.parent(requestDn.size() - candidateBaseDn.size() - 1);
                return Strategy.partitionByDn(partitionDn, request, destinations);
            }

            //No candidate partition Dn found in config.
            if (isSubordinateSearch(request)) {
                return StatelessStrategy.LEAST_REQUESTS_STRATEGY.partition(request, destinations);
            }

            //Deterministic partition Dn, use the request DN itself.
            return Strategy.partitionByDn(requestDn, request, destinations);
        }
    }

    private static boolean isSubordinateSearch(final Request request) {
        // The cast holds because the type was checked to be SEARCH first.
        return SEARCH.equals(request.getType()) && !SearchScope.BASE_OBJECT.equals(
                ((SearchRequest) request).getScope());
    }

    private LdapException noOperationalConnectionFactoriesException() {
        // lastFailure is null if no server has failed yet.
        return newLdapException(CLIENT_SIDE_CONNECT_ERROR,
                ERR_NO_OPERATIONAL_CONNECTION_FACTORIES.get(monitoredLdapClients.size(), lastFailure));
    }

    static Strategy newAffinityStrategy(final Collection<Dn> partitionBaseDns) {
        // With no base DNs configured, each request hashes its own DN.
        return partitionBaseDns.isEmpty()
                ? StatelessStrategy.ENTRY_AFFINITY_STRATEGY
                : new SubtreeAffinityStrategy(partitionBaseDns);
    }

    @VisibleForTesting
    static final class PartitionedRequest<T extends Destination> {
        final Request request;
        final T destination;

        PartitionedRequest(final Request request, final T destination) {
            this.request = request;
            this.destination = destination;
        }
    }

    private final class LoadBalancedLdapClientSocket implements LdapClientSocket {
        private final ConnectionState state = new ConnectionState();

        @Override
        public String toString() {
            return getLoadBalancerName() + "Socket";
        }

        @Override
        public Flowable<Response> send(final Request request, final RequestHandle handle) {
            // Abandon requests produce no response here and are not forwarded.
            if (request instanceof AbandonRequest) {
                //Discard Abandon requests, they can't be processed by this load balancer.
                return Flowable.empty();
            }

            if (isCancel(request)) {
                //Cancel extended operations are rejected because the target partition can't be resolved.
                return Flowable.error(newLdapException(UNWILLING_TO_PERFORM,
                        DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP.get()));
            }

            return executeRequest(request, handle).compose(handle::monitorRequestState);
        }

        private Flowable<Response> executeRequest(final Request request, final RequestHandle handle) {
            return Flowable.defer(() -> send0(request, handle));
        }

        private Flowable<Response> send0(final Request request, final RequestHandle handle) {
            Flowable<Response> f = getLoadBalancedContext(request)
                    .flatMapPublisher(context -> sendRequest(context, handle));
            // Persistent searches get neither retries nor the request timeout.
            if (!isPersistentSearch(request)) {
                // Once any response has been emitted, a retry would replay responses the caller
                // has already seen, so canRetryRequest refuses it.
                final AtomicBoolean responseSent = new AtomicBoolean();
                // Only add timeout for non persistent searches, otherwise the result publisher will
                // resume later without emitting anything.
                f = f.doOnNext(__ -> responseSent.set(true))
                        .retryWhen(errors -> delayWithExponentialBackoff(errors,
                                err -> canRetryRequest(request, responseSent, err)))
                        .takeUntil(requestTimeoutMonitor);
            }
            // Connection errors seen when every server is down are replaced by the single
            // no-operational-servers error, which carries the last failure.
            return f.onErrorResumeNext(err -> err instanceof ConnectionException
                    && areAllServersUnavailable()
                            ? Flowable.error(noOperationalConnectionFactoriesException())
                            : Flowable.error(err));
        }

        private Flowable<Response> sendRequest(final LoadBalancedContext context, final RequestHandle handle) {
            // Each attempt has its own nested handle and its own connection. When the attempt
            // completes, fails or is cancelled, the handle is detached and the connection closed,
            // so a retry never reuses a socket.
            return Flowable.using(handle::newNestedRequestHandle,
                    nestedHandle -> context.socket.send(context.partitionedRequest.request, nestedHandle),
                    nestedHandle -> {
                        nestedHandle.detach();
                        closeSilently(context);
                    }, false);
        }

        private boolean canRetryRequest(final Request request, final AtomicBoolean responseSent, final Throwable err) {
            final ResultCode rc = newLdapException(err).getResultCode();
            // Retries only when nothing was emitted and the error is transient. Types outside
            // SAFELY_RETRYABLE_REQUEST_TYPES are retried only when the result code shows the
            // server did not act on the request. The load balancer must not be closed, and at
            // least one server must be left.
            return !isClosed()
                    && !responseSent.get()
                    && rc.isTransientError()
                    && (SAFELY_RETRYABLE_REQUEST_TYPES.contains(request.getType()) || !UNKNOWN_STATUS.contains(rc))
                    && !areAllServersUnavailable();
        }

        private Flowable<Long> delayWithExponentialBackoff(final Flowable<Throwable> errors,
                final Predicate<Throwable> retryableError) {
            // Created on each subscription by retryWhen, so the backoff restarts for every request
            // rather than being shared.
            final AtomicInteger delay = new AtomicInteger();
            return errors.flatMap(err -> {
                if (!retryableError.test(err)) {
                    return Flowable.error(err);
                }
                // getAndUpdate returns the previous value, so the delays in seconds run 0, 1, 2,
                // 4, 8, 10, 10, and so on. The first retry is immediate, and the delay is capped
                // at MAXIMUM_DELAY_SECOND_BETWEEN_RETRY.
                final int currentDelay =  delay.getAndUpdate(
                        d -> Math.min(MAXIMUM_DELAY_SECOND_BETWEEN_RETRY, d == 0 ? 1 : d * 2));
                return currentDelay == 0
                        ? Flowable.just(0L)
                        : using(refCountScheduler::acquire,
                                schedulerRef -> Flowable.timer(
                                        currentDelay,
                                        TimeUnit.SECONDS,
                                        Schedulers.from(schedulerRef.get())),
                                ReferenceCountedObject.Reference::release);
            });
        }

        /**
         * Retrieves a context connected to the destination chosen for the given request, retrying on transient
         * connection errors.
         *
         * @param request the incoming request
         * @return the context holding the connected socket and the partitioned request
         */
        private Single<LoadBalancedContext> getLoadBalancedContext(final Request request) {
            // defer re-runs the strategy on each retry. A destination whose connect failed has
            // just been marked unavailable, so the next attempt can choose another one.
            return defer(() -> getLoadBalancedContext0(request))
                    .retryWhen(errors -> delayWithExponentialBackoff(errors, this::canRetryConnection));
        }

        private Single<LoadBalancedContext> getLoadBalancedContext0(final Request request) {
            if (isClosed()) {
                // canRetryConnection checks isClosed first, so this error is not retried.
                throw new IllegalStateException();
            }

            final PartitionedRequest<MonitoredLdapClient> partition =
                    strategy.partition(request, monitoredLdapClients);

            return partition.destination.connect()
                    .map(clientSocket -> new LoadBalancedContext(clientSocket, partition))
                    .doOnError(err -> {
                        // Any connect failure, whatever its result code, takes the destination
                        // offline until an availability check succeeds. The failure is also
                        // reported to this logical socket's listeners.
                        partition.destination.notifyUnavailable(err);
                        state.handleConnectionError(false, newLdapException(err));
                    });
        }

        private boolean canRetryConnection(final Throwable err) {
            return !isClosed()
                    && !areAllServersUnavailable()
                    && newLdapException(err).getResultCode().isTransientError();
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
        public void close(UnbindRequest request, String reason) {
            // Closing only updates the logical state. The real connections belong to single
            // requests and are closed by sendRequest.
            state.handleConnectionClosed();
        }

        @Override
        public boolean isClosed() {
            return state.isClosed();
        }

        @Override
        public boolean isValid() {
            return state.isValid();
        }
    }

    private static final class LoadBalancedContext implements Closeable {
        private final LdapClientSocket socket;
        private final PartitionedRequest<MonitoredLdapClient> partitionedRequest;

        LoadBalancedContext(final LdapClientSocket socket,
                final PartitionedRequest<MonitoredLdapClient> partitionedRequest) {
            this.socket = socket;
            this.partitionedRequest = partitionedRequest;
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** Logger. */
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();
}
