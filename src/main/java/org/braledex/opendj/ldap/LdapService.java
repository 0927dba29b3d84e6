package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_SERVICE_BIND_AT_ANYTIME_NOT_SUPPORTED;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_SERVICE_EXTENDED_REQUEST_NOT_SUPPORTED;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_SERVICE_ONLY_SIMPLE_AUTHN_SUPPORTED;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_IDLE_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_MAX_SIZE;
import static org.braledex.opendj.ldap.LdapClients.CONNECTION_POOL_MIN_SIZE;
import static org.braledex.opendj.ldap.LdapClients.CONNECT_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_ENABLED;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_INTERVAL;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_BASE_DNS;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_NOT_SUPPORTED;
import static org.braledex.opendj.ldap.ResultCode.PROTOCOL_ERROR;

import com.braledex.opendj.util.HostPort;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.opendj.discovery.Partition;
import org.braledex.opendj.discovery.ReplicationServiceDiscoveryMechanism;
import org.braledex.opendj.discovery.ServiceDiscoveryMechanism;
import org.braledex.opendj.ldap.controls.ProxiedAuthV2RequestControl;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.StartTlsExtendedRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * A load balancer for accessing an abstract LDAP service over multiple replication servers and clusters.
 */
class LdapService implements LdapClient {
  /** A pair of bind and non-bind load balancers that can be released together once replaced. */
  private static final class LoadBalancers {
    private final ReferenceCountedLdapClient bindLoadBalancer;
    private final ReferenceCountedLdapClient nonBindLoadBalancer;
    private final boolean bindUpfront;

    LoadBalancers(final boolean bindUpfront, final ReferenceCountedLdapClient bindLoadBalancer,
        final ReferenceCountedLdapClient nonBindLoadBalancer) {
      this.bindLoadBalancer = bindLoadBalancer;
      this.nonBindLoadBalancer = nonBindLoadBalancer;
      this.bindUpfront = bindUpfront;
    }

    void releaseLoadBalancers() {
      bindLoadBalancer.release();
      nonBindLoadBalancer.release();
    }
  }

  /**
   * Lets a balancer be replaced while requests still use it. The count starts at 1 for the owning
   * pair, and each in-flight request adds one. The delegate is closed when the count drops to
   * zero.
   */
  private static final class ReferenceCountedLdapClient implements LdapClient {
    private static final int CLOSED = 0;

    private final LdapClient delegate;
    private final AtomicInteger referenceCount = new AtomicInteger(1);

    private ReferenceCountedLdapClient(final LdapClient delegate) {
      this.delegate = delegate;
    }

    /**
     * Fails once the count has reached zero, so a released balancer can never be revived. Callers
     * must then re-read the current pair.
     */
    boolean tryAcquire() {
      return referenceCount.updateAndGet(i -> i != CLOSED ? i + 1 : CLOSED) != CLOSED;
    }

    @Override
    public void close() {
      release();
    }

    void release() {
      if (referenceCount.updateAndGet(i -> i != CLOSED ? i - 1 : CLOSED) == CLOSED) {
        delegate.close();
      }
    }

    @Override
    public Single<LdapClientSocket> connect() {
      if (referenceCount.get() == CLOSED) {
        throw new IllegalStateException("Cannot connect to a closed LdapClient");
      }
      return delegate.connect();
    }

    @Override
    public String toString() {
      return "rc(" + referenceCount + ") " + delegate;
    }
  }

  private static ReferenceCountedLdapClient referenceCounted(final LdapClient ldapClient) {
    return new ReferenceCountedLdapClient(ldapClient);
  }

  /**
   * Starts at a count of zero, so tryAcquire always fails on the result.
   */
  private static ReferenceCountedLdapClient closedReferenceCounted(final LdapClient ldapClient) {
    final ReferenceCountedLdapClient ref = new ReferenceCountedLdapClient(ldapClient);
    ref.release();
    return ref;
  }

  /** Closed implementation that is used until a load balancer has been successfully setup after a topology discovery. */
  private static final ReferenceCountedLdapClient NULL_LDAP_CLIENT =
      closedReferenceCounted(LdapClients.newNullLdapClient());

  /**
   * fromCallable runs on each subscription, so every connect() subscriber gets its own socket even
   * though the same Single is returned.
   */
  private final Single<LdapClientSocket> connectSingle = Single.fromCallable(LdapServiceClientSocket::new);
  private final Options loadBalancingOptions;
  private final ReplicationServiceDiscoveryMechanism serviceDiscoveryMechanism;
  /**
   * Until the first discovery callback, both balancers are the closed null client. Non-bind sends
   * wait for firstDiscovery, for at most the connect timeout, before a real pair is used. Binds are
   * rejected immediately because bindUpfront is true.
   */
  private final AtomicReference<LoadBalancers> loadBalancers =
      new AtomicReference<>(new LoadBalancers(true, NULL_LDAP_CLIENT, NULL_LDAP_CLIENT));
  /** Completes once the first discovery callback has installed a pair. */
  private final CompletableSubject firstDiscovery = CompletableSubject.create();

  /**
   * Create a new load balancer for a replicated directory service.
   *
   * @param bootstrapReplicationServerAdminHostPorts
   *         The administration connector host/port of one or more replication servers of the topology to
   *         contact for discovering the replicas in the service.
   * @param loadBalancingOptions
   *         The options that are relevant for the load balancing aspect of this load balancer. For
   *         example all {@link LdapClients#LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION} settings are relevant for
   *         this load balancer options and all of its descendants.
   * @param serviceDiscoveryOptions
   *         The options that are relevant for the topology discovery of a service.
   */
  LdapService(final Collection<String> bootstrapReplicationServerAdminHostPorts,
      final Options loadBalancingOptions, final Options serviceDiscoveryOptions) {
    // Discovery needs at least one bootstrap replication server to contact.
    Reject.ifTrue(bootstrapReplicationServerAdminHostPorts.isEmpty(),
        getClass().getSimpleName()
            + " cannot discover servers in the topology"
            + " when no bootstrap replication server is provided."
            + " Please provide the administration host and port for at least one bootstrap replication server");
    this.loadBalancingOptions = Options.copyOf(loadBalancingOptions);
    this.serviceDiscoveryMechanism =
        new ReplicationServiceDiscoveryMechanism(
            Options.copyOf(serviceDiscoveryOptions)
                .set(
                    ReplicationServiceDiscoveryMechanism.BOOTSTRAP_REPLICATION_SERVERS,
                    bootstrapReplicationServerAdminHostPorts.stream()
                        .map(HostPort::valueOf)
                        .collect(Collectors.toSet())));
    this.serviceDiscoveryMechanism.registerChangeListener(
        // With pre-authentication, bind requests are rejected; otherwise they go to a dedicated load balancer.
        loadBalancingOptions.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION)
            ? this::newFailoverLoadBalancersSupportingBindOnStartup
            : this::newFailoverLoadBalancersSupportingBindAtAnytime);
  }

  private void newFailoverLoadBalancersSupportingBindOnStartup(final ServiceDiscoveryMechanism mechanism) {
    final Partition partition = getPartition(mechanism);

    // The old pair loses only its owner reference here. Requests that already acquired it keep it
    // open until they finish.
    loadBalancers.getAndSet(new LoadBalancers(true, NULL_LDAP_CLIENT, toNonBindLoadBalancer(partition)))
        .releaseLoadBalancers();
    firstDiscovery.onComplete();
  }

  private void newFailoverLoadBalancersSupportingBindAtAnytime(final ServiceDiscoveryMechanism mechanism) {
    final Partition partition = getPartition(mechanism);

    loadBalancers.getAndSet(new LoadBalancers(false, toBindLoadBalancer(partition), toNonBindLoadBalancer(partition)))
        .releaseLoadBalancers();
    firstDiscovery.onComplete();
  }

  private ReferenceCountedLdapClient toBindLoadBalancer(final Partition partition) {
    return referenceCounted(toFailoverLoadBalancer(partition, true));
  }

  private ReferenceCountedLdapClient toNonBindLoadBalancer(final Partition partition) {
    return referenceCounted(toFailoverLoadBalancer(partition, false));
  }

  private Partition getPartition(final ServiceDiscoveryMechanism mechanism) {
    return mechanism.getPartition(loadBalancingOptions.get(LOAD_BALANCER_BASE_DNS));
  }

  private LdapClient toFailoverLoadBalancer(final Partition partition, final boolean isForBindRequests) {
    // Bind balancers run with pre-authentication off so that client binds reach the server.
    // Non-bind balancers keep it on.
    final Options options = Options.copyOf(loadBalancingOptions)
        .set(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, !isForBindRequests);
    final List<LdapClient> loadBalancers =
        Stream.of(partition.getPrimaryServers(), partition.getSecondaryServers())
        .filter(Predicate.not(Collection::isEmpty))
        .map(servers -> toCachedConnectionPools(servers, isForBindRequests))
        .map(ldapClients -> LdapClients.newAffinityRequestLoadBalancer(ldapClients, options))
        .collect(Collectors.toList());
    return LdapClients.newFailoverLoadBalancer(loadBalancers, options);
  }

  private List<LdapClient> toCachedConnectionPools(
      final Set<Partition.Server> servers, final boolean isForBindRequests) {
    return servers.stream()
        .map(server ->
            toCachedConnectionPool(server.getLdapEndpointToUse(), server.getOptions(), isForBindRequests))
        .collect(Collectors.toUnmodifiableList());
  }

  private LdapClient toCachedConnectionPool(
      final HostPort ldapEndpoint, final Options serverOptions, final boolean isForBindRequests) {
    final Options options = buildServerOptions(serverOptions, isForBindRequests);
    final LdapClient ldapClient = LdapClients.newLdapClient(ldapEndpoint.getHostName(), ldapEndpoint.getPort(), options);
    final Duration idleTimeout = options.get(CONNECTION_POOL_IDLE_TIMEOUT);
    return LdapClients.newNamedLdapClient(LdapClients.newCachedConnectionPool(
        ldapClient,
        options.get(CONNECTION_POOL_MIN_SIZE),
        options.get(CONNECTION_POOL_MAX_SIZE),
        idleTimeout.getValue(),
        idleTimeout.getUnit()),
        ldapEndpoint.toString());
  }

  private Options buildServerOptions(final Options serverOptions, final boolean isForBindRequests) {
    // Server-specific options are copied first and then overridden, so the load-balancing settings
    // for connect timeout and keep-alive always win. Keep-alive is forced on for every pool.
    final Options result =
        Options.copyOf(serverOptions)
        .set(CONNECT_TIMEOUT, loadBalancingOptions.get(CONNECT_TIMEOUT))
        .set(LDAP_CLIENT_KEEP_ALIVE_ENABLED, true)
        .set(LDAP_CLIENT_KEEP_ALIVE_INTERVAL, loadBalancingOptions.get(LDAP_CLIENT_KEEP_ALIVE_INTERVAL))
        .set(LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST, loadBalancingOptions.get(LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST))
        .set(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, !isForBindRequests);
    // Only pre-authenticated (non-bind) pools get the service's own bind credentials. Bind pools
    // authenticate with the client's bind request instead.
    if (!isForBindRequests) {
      result
          .set(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY, loadBalancingOptions.get(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY))
          .set(LDAP_CLIENT_AUTHN_BIND_REQUEST, loadBalancingOptions.get(LDAP_CLIENT_AUTHN_BIND_REQUEST));
    }
    return result;
  }

  @Override
  public Single<LdapClientSocket> connect() {
    return connectSingle;
  }

  @Override
  public void close() {
    // Discovery is closed first. Only the change listeners and this method release a pair, so a
    // pair installed after this release would never be released. The null pair put in its place
    // makes later sends fail rather than retry on the released pair.
    serviceDiscoveryMechanism.close();
    loadBalancers.getAndSet(new LoadBalancers(true, NULL_LDAP_CLIENT, NULL_LDAP_CLIENT)).releaseLoadBalancers();
  }

  final class LdapServiceClientSocket implements LdapClientSocket {
    private final ConnectionState state = new ConnectionState();
    /**
     * Holds the DN of the last successful client bind. It starts as the empty DN, which is used
     * for proxied authorization before any bind.
     */
    private final AtomicReference<Dn> authzDn = new AtomicReference<>(Dn.emptyDn());

    @Override
    public Flowable<Response> send(final Request request, final RequestHandle handle) {
      LoadBalancers lbRef;
      ReferenceCountedLdapClient lb;
      // Retries when the pair read here was replaced and released before tryAcquire succeeded.
      // This guarantees the request uses a balancer that is still open.
      do {
        // Try to acquire a validated LDAPClient at least as recent as the moment when send() is called.
        lbRef = loadBalancers.get();
        if (request.getType() == Request.RequestType.BIND) {
          if (lbRef.bindUpfront) {
            return Flowable.error(LdapService.bindAtAnytimeNotSupported());
          }
          lb = lbRef.bindLoadBalancer;
        } else {
          lb = lbRef.nonBindLoadBalancer;
          if (lb == NULL_LDAP_CLIENT) {
            // No pair yet: wait for the first discovery off the caller's thread, then fail as the
            // null client does if there is still none (the wait timed out or the service closed).
            final Completable noServer = NULL_LDAP_CLIENT.delegate.connect().ignoreElement();
            final Duration timeout = loadBalancingOptions.get(CONNECT_TIMEOUT);
            return firstDiscovery.timeout(timeout.getValue(), timeout.getUnit(), noServer)
                .andThen(Flowable.defer(() -> loadBalancers.get().nonBindLoadBalancer == NULL_LDAP_CLIENT
                    ? noServer.<Response>toFlowable() : send(request, handle)));
          }
        }
      } while (!lb.tryAcquire());

      // The closed-socket check runs before sending. doFinally returns the acquired reference on
      // completion, error or cancellation.
      return state
          .ensureSocketNotClosed()
          .andThen(LdapService.sendRequest(lbRef.bindUpfront, lbRef.bindLoadBalancer, lbRef.nonBindLoadBalancer,
              request, handle, authzDn)).doFinally(lb::release);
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
      // Do not pass the unbind request anywhere because the connection of the underlying pools
      // are backed by another socket that is still used by the next client user.
      // Just note that the connection is closed and let any future operation fail.
      state.handleConnectionClosed();
    }
  }

  static Flowable<Response> sendRequest(
      final boolean bindUpfront,
      final LdapClient bindLoadBalancer,
      final LdapClient nonBindLoadBalancer,
      final Request request,
      final RequestHandle requestHandle,
      final AtomicReference<Dn> authzDn) {
    switch (request.getType()) {
    case ABANDON:
    case UNBIND:
      // We did not receive these, the load balancer should have handled them.
      return Flowable.error(new IllegalStateException(LdapService.class.getSimpleName()
          + " should not receive " + request.getType() + " requests. It is not responsible for handling them."));
    case BIND:
      if (bindUpfront) {
        return Flowable.error(bindAtAnytimeNotSupported());
      }
      return sendBindRequest(bindLoadBalancer, (BindRequest) request, requestHandle, authzDn);
    case EXTENDED:
      // Other extended operations fall through and are sent like any non-bind request.
      switch (((ExtendedRequest) request).getOid()) {
      case StartTlsExtendedRequest.OID:
        return notImplemented("StartTLS");
      case Requests.CANCEL_OID:
        return notImplemented("Cancel");
      }
    }

    // In bind-at-anytime mode, non-bind connections are shared across clients. The client's
    // identity is therefore asserted per request with the DN of its last successful bind.
    if (!bindUpfront) {
      request.addControl(ProxiedAuthV2RequestControl.newControl("dn:" + authzDn.get()));
    }
    return Utils.tryWith(nonBindLoadBalancer.connect(), socket -> socket.send(request, requestHandle));
  }

  private static LdapException bindAtAnytimeNotSupported() {
    return newLdapException(
        CLIENT_SIDE_NOT_SUPPORTED,
        ERR_LDAP_SERVICE_BIND_AT_ANYTIME_NOT_SUPPORTED.get(LdapClients.class.getSimpleName()));
  }

  private static Flowable<Response> notImplemented(final String requestType) {
    return Flowable.error(newLdapException(
        PROTOCOL_ERROR,
        ERR_LDAP_SERVICE_EXTENDED_REQUEST_NOT_SUPPORTED.get(requestType)));
  }

  private static Flowable<Response> sendBindRequest(final LdapClient bindLoadBalancer,
      final BindRequest request, final RequestHandle requestHandle, final AtomicReference<Dn> authzDn) {
    if (request.getAuthenticationType() != BindRequest.AUTHENTICATION_TYPE_SIMPLE) { // Simple authentication only
      return Flowable.error(newLdapException(
          PROTOCOL_ERROR,
          ERR_LDAP_SERVICE_ONLY_SIMPLE_AUTHN_SUPPORTED.get(request.getAuthenticationType())));
    }
    // authzDn is reset to the empty DN before the bind is sent, so a failed or unfinished bind
    // never leaves the previous identity in place.
    return Utils.tryWith(
        // Reset authzDn before acquiring a connection.
        Completable.fromRunnable(() -> authzDn.set(Dn.emptyDn()))
            .andThen(bindLoadBalancer.connect()),
        socket -> socket
            .send(request, requestHandle)
            .doOnNext(response -> setAuthzDnOnSuccess(request, response, authzDn)));
  }

  private static void setAuthzDnOnSuccess(
      final BindRequest request, final Response response, final AtomicReference<Dn> authzDn) {
    // Only a successful result records the bind name. Any other response leaves the empty DN.
    if (response instanceof Result && ((Result) response).isSuccess()) {
      authzDn.set(request.getName());
    }
  }
}
