/*
 * Collects option keys and static factory methods for building LDAP clients: single-server
 * clients, request load balancers over several clients, connection pools, in-process clients
 * backed by a request handler, and service clients built from admin endpoints. Many option
 * defaults are read from system properties once, when the class is initialized, so changing those
 * properties later does not change the defaults. The failover, affinity and least-requests
 * balancers share one private helper, which returns a null client carrying a "no connection
 * factories" message when the client collection is empty. The pool factories all end in the
 * overload taking Options; the convenience overloads first set the size, idle timeout and
 * scheduler keys on fresh default options.
 */
package org.braledex.opendj.ldap;

import com.braledex.opendj.ldap.CoreMessages;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * Utility class which provides factory methods for certain commonly used client implementations.
 * <p>
 * Popular configuration options can be found in {@link CommonLdapOptions}.
 */
@SuppressWarnings({ "checkstyle:MethodParamPad", "checkstyle:LineLength" })
public final class LdapClients extends CommonLdapOptions {

    // System property names consulted by the option defaults below; each is read only once, during
    // static initialization of this class.
    private static final String AVAILABILITY_CHECK_INTERVAL_PROPERTY      = "org.braledex.opendj.io.availabilityCheckInterval";
    private static final String AVAILABILITY_CHECK_TIMEOUT_PROPERTY       = "org.braledex.opendj.io.availabilityCheckTimeout";
    private static final String AVAILABILITY_CHECK_SEARCH_BASE_DN_PROPERTY = "org.braledex.opendj.io.availabilityCheckSearchBaseDn";
    private static final String AVAILABILITY_CHECK_SEARCH_FILTER_PROPERTY  = "org.braledex.opendj.io.availabilityCheckSearchFilter";
    private static final String REQUEST_TIMEOUT_PROPERTY                  = "org.braledex.opendj.io.requestTimeout";
    private static final String TIMEOUT_PROPERTY                          = "org.braledex.opendj.io.timeout";
    private static final String KEEP_ALIVE_ENABLED_PROPERTY               = "org.braledex.opendj.io.keepAliveEnabled";
    private static final String KEEP_ALIVE_TIMEOUT_PROPERTY               = "org.braledex.opendj.io.keepAliveTimeout";
    private static final String KEEP_ALIVE_INTERVAL_PROPERTY              = "org.braledex.opendj.io.keepAliveInterval";
    private static final String CONNECT_TIMEOUT_PROPERTY                  = "org.braledex.opendj.io.connectTimeout";

    /**
     * Interval between load balancer availability checks.
     * <p>
     * Defaults to the value of the system property {@link #AVAILABILITY_CHECK_INTERVAL_PROPERTY},
     * otherwise 5 seconds.
     */
    public static final Option<Duration>                LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL = Option.withDefault(Duration.duration(System.getProperty(AVAILABILITY_CHECK_INTERVAL_PROPERTY, "5s")));
    // Timeout applied to each availability check, parsed from the property value and defaulting to
    // "3s" when the property is unset.
    public static final Option<Duration>                LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT        = Option.withDefault(Duration.duration(System.getProperty(AVAILABILITY_CHECK_TIMEOUT_PROPERTY, "3s")));
    /**
     * SearchRequest used to check for Balancer availability.
     * <p>
     * Defaults to the values specified by the system properties
     * {@link #AVAILABILITY_CHECK_SEARCH_BASE_DN_PROPERTY} and
     * {@link #AVAILABILITY_CHECK_SEARCH_FILTER_PROPERTY}
     * otherwise {@code searchRequest("", BASE_OBJECT, "(&)", "1.1")}.
     *
     * @see #LOAD_BALANCER_PARTITION_BASE_DNS
     */
    public static final Option<SearchRequest>           LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST = Option.of(SearchRequest.class,
        Requests.unmodifiableSearchRequest(Requests.newSearchRequest(System.getProperty(AVAILABILITY_CHECK_SEARCH_BASE_DN_PROPERTY, ""),
                                                   SearchScope.BASE_OBJECT,
                                                   System.getProperty(AVAILABILITY_CHECK_SEARCH_FILTER_PROPERTY, "(&)"),
                                                   "1.1")));
    // Balancer events default to the LOG_EVENTS listener, while pool events default to the NO_OP
    // listener.
    public static final Option<LoadBalancerEventListener> LOAD_BALANCER_EVENT_LISTENER                = Option.of(LoadBalancerEventListener.class, LoadBalancerEventListener.LOG_EVENTS);
    public static final Option<ConnectionPoolEventListener> CONNECTION_POOL_EVENT_LISTENER            = Option.of(ConnectionPoolEventListener.class, ConnectionPoolEventListener.NO_OP);
    /** The Scheduler to use to check for Balancer availability. */
    public static final Option<ScheduledExecutorService>LOAD_BALANCER_SCHEDULER                       = Option.of(ScheduledExecutorService.class, null);
    // Maps the current number of idle servers n to the index of the one to use; the default picks
    // uniformly from 0 to n - 1, so n = 4 yields 0, 1, 2 or 3. newLeastRequestsLoadBalancer
    // compares the configured value against this exact default instance to choose its strategy, so
    // a custom selector, even one with the same behaviour, switches the balancer to a different
    // strategy object.
    @Deprecated
    public static final Option<IntUnaryOperator>        LOAD_BALANCER_IDLE_SERVER_SELECTOR            = Option.of(IntUnaryOperator.class,
                                                                                                                                (int idleConnections) ->
                                                                                                                                    ThreadLocalRandom.current().nextInt(idleConnections));

    /**
     * Partition base DNs used by the affinity load balancer.
     *
     * @see #LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST
     */
    public static final Option<Set<Dn>>                 LOAD_BALANCER_PARTITION_BASE_DNS              = Option.of(Set.class, Collections.emptySet());
    // Declared with the raw Collection class; the default is an empty set.
    public static final Option<Collection<Dn>>        LOAD_BALANCER_BASE_DNS                        = Option.of(Collection.class, Collections.emptySet());

    /** Connection Pools: minimum pool size, defaults to 0. */
    public static final Option<Integer>                 CONNECTION_POOL_MIN_SIZE                      = Option.withDefault(0);
    // Maximum pool size; Integer.MAX_VALUE by default, so only the minimum size bounds the pool
    // unless a caller sets this key.
    public static final Option<Integer>                 CONNECTION_POOL_MAX_SIZE                      = Option.withDefault(Integer.MAX_VALUE);
    /**
     * The IdleTimeout to use for the connection pool.
     *
     * Defaults to 1 minute.
     */
    public static final Option<Duration>                CONNECTION_POOL_IDLE_TIMEOUT                  = Option.withDefault(Duration.duration(60, TimeUnit.SECONDS));
    // Scheduler for pool maintenance; the default is null, and the six-argument
    // newCachedConnectionPool overload stores whatever scheduler it is given, null included.
    public static final Option<ScheduledExecutorService>CONNECTION_POOL_SCHEDULER                     = Option.of(ScheduledExecutorService.class, null);

    /**
     * LDAP client connections: connect timeout.
     * <p>
     * Defaults to the value of the system property {@link #CONNECT_TIMEOUT_PROPERTY}, otherwise 10 seconds.
     */
    public static final Option<Duration>                CONNECT_TIMEOUT                               = Option.withDefault(Duration.duration(System.getProperty(CONNECT_TIMEOUT_PROPERTY, "10s")));
    // The request-timeout property is checked first, then the generic timeout property, then
    // "0ms"; for example, with only the generic property set to "30s", this option defaults to 30
    // seconds.
    public static final Option<Duration>                LDAP_CLIENT_REQUEST_TIMEOUT                   = Option.withDefault(Duration.duration(System.getProperty(REQUEST_TIMEOUT_PROPERTY,
                                                                                                                                                     System.getProperty(TIMEOUT_PROPERTY, "0ms"))));
    /**
     * Internal Option enabled by {@link #newLdapService} and disabled by {@link #newProxyLdapService}.
     * <p>
     * Defaults to {@code false}
     *
     * @see #LDAP_CLIENT_AUTHN_BIND_REQUEST
     * @see #LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY
     */
    public static final Option<Boolean>                 LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION  = Option.of(Boolean.class, Boolean.FALSE);
    /**
     * BindRequest that will be executed as part of the pre-authentication.
     * <p>
     * See {@link #LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY} to customize the bind request used by
     * the {@link LdapClient}.
     * <p>
     * Defaults to an unmodifiable {@code Requests.newAnonymousBindRequest()}.
     *
     * @see #LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION
     * @see #LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY
     */
    public static final Option<BindRequest>             LDAP_CLIENT_AUTHN_BIND_REQUEST           = Option.of(BindRequest.class, Requests.unmodifiableBindRequest(Requests.newAnonymousBindRequest()));
    /**
     * Used to create the pre-authentication bind request.
     * <p>
     * Defaults to a supplier of the default value of {@link #LDAP_CLIENT_AUTHN_BIND_REQUEST}.
     *
     * @see #LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION
     */
    public static final Option<Supplier<BindRequest>>   LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY   = Option.of(Supplier.class, LDAP_CLIENT_AUTHN_BIND_REQUEST::getDefaultValue);
    /** Whether StartTLS is used. Defaults to {@code false}. */
    public static final Option<Boolean>                 LDAP_CLIENT_SSL_USE_STARTTLS                  = Option.withDefault(false);
    /**
     * Whether keep-alive is enabled.
     * Defaults to the value of the system property {@link #KEEP_ALIVE_ENABLED_PROPERTY}, otherwise {@code true}.
     */
    public static final Option<Boolean>                 LDAP_CLIENT_KEEP_ALIVE_ENABLED                = Option.withDefault(Boolean.parseBoolean(System.getProperty(KEEP_ALIVE_ENABLED_PROPERTY, "true")));
    // Interval between keep-alive checks, defaulting to "5m" unless the property is set.
    public static final Option<Duration>                LDAP_CLIENT_KEEP_ALIVE_INTERVAL               = Option.withDefault(Duration.duration(System.getProperty(KEEP_ALIVE_INTERVAL_PROPERTY, "5m")));
    // Scheduler for keep-alive checks; the default is null.
    public static final Option<ScheduledExecutorService>LDAP_CLIENT_KEEP_ALIVE_SCHEDULER              = Option.of(ScheduledExecutorService.class, null);
    /**
     * Keep-alive timeout.
     * Defaults to the value of the system property {@link #KEEP_ALIVE_TIMEOUT_PROPERTY}, otherwise 3 seconds.
     */
    public static final Option<Duration>                LDAP_CLIENT_KEEP_ALIVE_TIMEOUT                = Option.withDefault(Duration.duration(System.getProperty(KEEP_ALIVE_TIMEOUT_PROPERTY, "3s")));
    // Keep-alive probe: a base-object search of the empty DN with an always-true filter, asking
    // for the attribute list "1.1", which in LDAP means no attributes. It is wrapped as
    // unmodifiable so that the shared default instance cannot be changed by any one caller.
    public static final Option<SearchRequest>           LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST    = Option.of(SearchRequest.class,
        Requests.unmodifiableSearchRequest(Requests.newSearchRequest(Dn.emptyDn(), SearchScope.BASE_OBJECT)
        .setFilter(Filter.alwaysTrue())
        .addAttribute("1.1")));
    // Optional proxy protocol header for client connections; the default is null.
    public static final Option<ProxyProtocolHeader>     PROXY_PROTOCOL_HEADER_CLIENT                  = Option.of(ProxyProtocolHeader.class, null);

    // Single-server client that uses the library default options.
    public static LdapClient newLdapClient(final String address, final int port) {
        return new LdapClientImpl(address, port, Options.defaultOptions());
    }

    // Single-server client whose behaviour (timeouts, keep-alive, TLS and so on) comes from the
    // given options.
    public static LdapClient newLdapClient(final String address, final int port, final Options serviceOptions) {
        return new LdapClientImpl(address, port, serviceOptions);
    }

    public static LdapClient newAffinityRequestLoadBalancer(final Collection<? extends LdapClient> ldapClients,
                                                            final Options serviceOptions) {
        // The affinity strategy is built from the partition base DNs in serviceOptions, which
        // default to an empty set.
        return newRequestLoadBalancer("AffinityRequestLoadBalancer",
                ldapClients,
                serviceOptions,
                LoadBalancer.newAffinityStrategy(serviceOptions.get(LOAD_BALANCER_PARTITION_BASE_DNS)));
    }

    /**
     * The default connection options are considered.
     *
     * @param client the client used to create pooled connections
     * @return the connection pool
     */
    public static ConnectionPool newCachedConnectionPool(final LdapClient client) {
        // Delegates to the Options overload using the default options.
        return newCachedConnectionPool(client, Options.defaultOptions());
    }

    /**
     * Creates a connection pool without an explicit scheduler.
     */
    public static ConnectionPool newCachedConnectionPool(final LdapClient client,
                                                         final int minPoolSize,
                                                         final int maxPoolSize,
                                                         final long idleThreadTimeout,
                                                         final TimeUnit timeUnit) {
        // Passes a null scheduler, which the next overload stores under CONNECTION_POOL_SCHEDULER.
        return newCachedConnectionPool(client, minPoolSize, maxPoolSize, idleThreadTimeout, timeUnit, null);
    }

    /**
     * Creates a connection pool using the supplied sizes, idle timeout and scheduler.
     */
    public static ConnectionPool newCachedConnectionPool(final LdapClient client,
                                                         final int minPoolSize,
                                                         final int maxPoolSize,
                                                         final long idleThreadTimeout,
                                                         final TimeUnit timeUnit,
                                                         final ScheduledExecutorService scheduler) {
        // Starts from fresh default options on each call, so every key not set here keeps its
        // default; the idle timeout and unit are combined into one Duration, e.g. 30 and SECONDS
        // become 30 seconds.
        return newCachedConnectionPool(client, Options.defaultOptions()
                                  .set(CONNECTION_POOL_MIN_SIZE, minPoolSize)
                                  .set(CONNECTION_POOL_MAX_SIZE, maxPoolSize)
                                  .set(CONNECTION_POOL_IDLE_TIMEOUT, Duration.duration(idleThreadTimeout, timeUnit))
                                  .set(CONNECTION_POOL_SCHEDULER, scheduler));
    }

    // Every pool factory overload ends here; the pool reads its size, timeout, scheduler and
    // listener settings from the given options.
    public static ConnectionPool newCachedConnectionPool(final LdapClient client,
                                                         final Options options) {
        return new ConnectionPool(client, options);
    }


    public static LdapClient newFailoverLoadBalancer(final Collection<? extends LdapClient> ldapClients,
                                                     final Options serviceOptions) {
        // Failover uses the shared stateless strategy; an empty collection yields the null client
        // instead of a balancer.
        return newRequestLoadBalancer("FailoverLoadBalancer", ldapClients, serviceOptions, LoadBalancer.StatelessStrategy.FAILOVER_STRATEGY);
    }

    // Fixed pool: the minimum and maximum are both corePoolSize, so 10 gives a pool whose minimum
    // and maximum are both 10, with an idle timeout of 0.
    public static ConnectionPool newFixedConnectionPool(final LdapClient client, final int corePoolSize) {
        return newCachedConnectionPool(client, corePoolSize, corePoolSize, 0, null);
    }

    public static LdapClient newFixedSizeDistributionLoadBalancer(final Set<Dn> partitionBaseDNs,
                                                                  final ConsistentHashMap<? extends LdapClient> ldapClients,
                                                                  final Options serviceOptions) {
        // Builds a distribution balancer from the partition base DNs and the consistent hash map
        // of clients.
        return new ConsistentHashDistributionLoadBalancer(partitionBaseDNs, ldapClients);
    }

    public static LdapClientSocket newInternalLdapClientSocket(final BiFunction<Integer, Request, Flowable<Response>> requestHandler) {
        // A null handler is rejected here, before any socket is built.
        Reject.ifNull(requestHandler, "requestHandler must not be null");
        return new InternalClientSocket(requestHandler);
    }

    // Builds a client that answers requests in-process through the given handler rather than over
    // the network.
    public static LdapClient newInternalLdapClient(final BiFunction<Integer, Request, Flowable<Response>> requestHandler) {

        Reject.ifNull(requestHandler, "requestHandler must not be null");

        final class InternalLdapClient implements LdapClient {
            /**
             * Created once, when the client is constructed, so every connection from this client
             * shares the same socket and the same handler.
             */
            private final LdapClientSocket channel = newInternalLdapClientSocket(requestHandler);

            public Single<LdapClientSocket> connect() {
                // Each connect completes at once with the shared socket wrapped as uncloseable, so
                // a caller closing its connection cannot shut the socket down for the others.
                return Single.just(uncloseable(channel));
            }

            /**
             * The client owns no resources of its own beyond the shared socket, so closing it has
             * nothing to release.
             */
            public void close() {
                // Nothing
            }
        }

        return new InternalLdapClient();
    }

    public static LdapClient newLeastRequestsLoadBalancer(final Collection<? extends LdapClient> ldapClients,
                                                          final Options serviceOptions) {
        // The selector comes from serviceOptions and falls back to the deprecated option's
        // default.
        final IntUnaryOperator idleServerIndexSelector = serviceOptions.get(LOAD_BALANCER_IDLE_SERVER_SELECTOR);

        // The equals check is reference equality on the lambda, so only the untouched default
        // selects the shared stateless strategy; any other selector, for example one that always
        // returns 0, gets its own LeastRequestsStrategy.
        final LoadBalancer.Strategy strategy = idleServerIndexSelector.equals(LOAD_BALANCER_IDLE_SERVER_SELECTOR.getDefaultValue())
                ? LoadBalancer.StatelessStrategy.LEAST_REQUESTS_STRATEGY
                : new LoadBalancer.LeastRequestsStrategy(idleServerIndexSelector);

        return newRequestLoadBalancer("LeastRequestsLoadBalancer", ldapClients, serviceOptions, strategy);
    }

    public static LdapClient newNamedLdapClient(LdapClient ldapClient, String name) {

        // Checks the client before the wrapper is built.
        Reject.ifNull(ldapClient, name);

        // Delegates connect and close to the wrapped client unchanged; only toString differs,
        // returning the given name, which is what appears when the client is logged or printed.
        final class NamedLdapClient implements LdapClient {
            public Single<LdapClientSocket> connect() {
                return ldapClient.connect();
            }

            public void close() {
                ldapClient.close();
            }

            public String toString() {
                return name;
            }

        }

        return new NamedLdapClient();
    }

    public static LdapClient newNullLdapClient() {
        // Returns a single shared instance instead of allocating a new client on each call.
        return NullLdapClient.INSTANCE;
    }

    public static LdapClient newNullLdapClient(final String what,
                                               final LocalizableMessage connectErrorMessage) {
        // With no message, the shared instance is returned; otherwise a new client carries the
        // description and the message.
        return connectErrorMessage != null ? new NullLdapClient(what, connectErrorMessage) : NullLdapClient.INSTANCE;
    }

    private static LdapClient newRequestLoadBalancer(final String name,
                                                     final Collection<? extends LdapClient> ldapClients,
                                                     final Options serviceOptions,
                                                     final LoadBalancer.Strategy strategy) {
        // An empty collection is replaced by a null client holding the "no defined connection
        // factories" message, so callers always receive a client, never a balancer with no
        // servers.
        return ldapClients.isEmpty()
                ? newNullLdapClient(name, CoreMessages.ERR_NO_DEFINED_CONNECTION_FACTORIES.get())
                : new LoadBalancer(name, ldapClients, serviceOptions, strategy);
    }

    // The wrapper forwards every call except close, so code given this socket cannot close the
    // underlying one. Whoever owns the wrapped socket stays responsible for closing it.
    public static LdapClientSocket uncloseable(final LdapClientSocket socket) {

        final class UncloseableLdapClientSocket implements LdapClientSocket {
            /**
             * Request and handle go to the wrapped socket unchanged, so the responses are the
             * underlying socket's own.
             */
            public Flowable<Response> send(Request request, RequestHandle handle) {
                return socket.send(request, handle);
            }

            /**
             * The unbind request and reason are dropped; nothing reaches the wrapped socket.
             */
            public void close(final UnbindRequest unbindRequest, final String reason) {
            }

            /**
             * Validity and closed state report the wrapped socket, so the wrapper shows closed
             * once the owner closes the real socket.
             */
            public boolean isValid() {
                return socket.isValid();
            }

            public boolean isClosed() {
                return socket.isClosed();
            }

            /**
             * Listeners are registered on the wrapped socket itself, so they receive its events
             * and must be removed through either the wrapper or the socket.
             */
            public void addConnectionEventListener(ConnectionEventListener listener) {
                socket.addConnectionEventListener(listener);
            }

            public void removeConnectionEventListener(ConnectionEventListener listener) {
                socket.removeConnectionEventListener(listener);
            }
        }

        return new UncloseableLdapClientSocket();
    }

    /**
     * Creates an LDAP service which pre-authenticates connections using the supplied bind requests.
     *
     * @param adminServerEndPoints the bootstrap replication server admin endpoints
     * @param bindRequestSupplier the supplier of the pre-authentication bind request
     * @param options the load balancing options
     * @param serviceOptions the service discovery options
     * @return the LDAP service
     */
    public static LdapClient newLdapService(final Collection<String> adminServerEndPoints,
                                            final Supplier<BindRequest> bindRequestSupplier,
                                            final Options options,
                                            final Options serviceOptions) {

        // Fails fast when no supplier is given, before any options are changed.
        if (bindRequestSupplier == null) {
            throw new IllegalArgumentException("Binding upfront requires a bind request: set the "
                    + "LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY or the LDAP_CLIENT_AUTHN_BIND_REQUEST options on the "
                    + "load balancing options");
        }

        // The chain turns pre-authentication on, resets the fixed bind request option and stores
        // the supplier under the factory key, so the supplier passed here is what the options
        // carry for pre-authentication.
        return new LdapService(adminServerEndPoints,
                options.set(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, Boolean.TRUE)
                .reset(LDAP_CLIENT_AUTHN_BIND_REQUEST)
                .set(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY, bindRequestSupplier),
                serviceOptions);
    }

    public static LdapClient newProxyLdapService(final Collection<String> adminServerEndPoints,
                                                 final Options options,
                                                 final Options serviceOptions) {
        // Pre-authentication is switched off, so no bind request or supplier is needed here.
        return new LdapService(adminServerEndPoints, options.set(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, false), serviceOptions);
    }

    // Private constructor; this class only holds static options and factories and is never
    // instantiated.
    private LdapClients() {
    }
}
