package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.UNWILLING_TO_PERFORM;
import static org.braledex.opendj.ldap.messages.Requests.dnOfRequest;
import static org.braledex.opendj.ldap.messages.Requests.isCancel;
import static org.braledex.util.Closeables.closeSilently;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Reject;

/**
 * Distributes requests over partitions of the entries below some base DNs.
 * <p>
 * A request whose DN lies strictly below a partition base DN goes to the partition that the consistent hash map
 * picks for the DN one level below that base DN, so that a whole subtree stays in one partition. A search whose scope
 * reaches below a partition base DN from at or above it goes to every partition; entries that every partition holds
 * (those not below a partition base DN, such as the base entries) are returned once, and the first error wins. Any
 * other request goes to the first partition. Cancel extended requests are refused.
 */
final class ConsistentHashDistributionLoadBalancer implements LdapClient {
    private final Set<Dn> partitionBaseDns;
    private final ConsistentHashMap<? extends LdapClient> partitions;

    ConsistentHashDistributionLoadBalancer(final Set<Dn> partitionBaseDns,
            final ConsistentHashMap<? extends LdapClient> partitions) {
        Reject.ifNull(partitionBaseDns, partitions);
        this.partitionBaseDns = Set.copyOf(partitionBaseDns);
        this.partitions = partitions;
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return Single.fromCallable(DistributedLdapClientSocket::new);
    }

    /** Closes the partitions. */
    @Override
    public void close() {
        closeSilently(partitions.getAll());
    }

    /** Returns the DN one level below the partition base DN that the given DN lies strictly below, else null. */
    private Dn partitionDnOf(final Dn dn) {
        for (Dn parent = dn.parent(); parent != null; parent = parent.parent()) {
            if (partitionBaseDns.contains(parent)) {
                return dn.parent(dn.size() - parent.size() - 1);
            }
        }
        return null;
    }

    private boolean reachesBelowPartitionBaseDn(final Request request) {
        if (!(request instanceof SearchRequest)) {
            return false;
        }
        final SearchRequest search = (SearchRequest) request;
        if (SearchScope.BASE_OBJECT.equals(search.getScope())) {
            return false;
        }
        if (SearchScope.SINGLE_LEVEL.equals(search.getScope())) {
            return partitionBaseDns.contains(search.getName());
        }
        return partitionBaseDns.stream().anyMatch(baseDn -> baseDn.isSubordinateOrEqualTo(search.getName()));
    }

    private Flowable<Response> distribute(final Request request, final RequestHandle handle) {
        if (isCancel(request)) {
            return Flowable.error(newLdapException(UNWILLING_TO_PERFORM,
                    DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP.get()));
        }
        final Dn dn = dnOfRequest(request);
        final Dn partitionDn = dn != null ? partitionDnOf(dn) : null;
        if (partitionDn != null) {
            // The key is the hash code of the normalized DN, so that spellings of one DN share a partition.
            return send(partitions.get(Integer.toString(partitionDn.hashCode())), request, handle);
        }
        final Collection<? extends LdapClient> all = partitions.getAll();
        if (!reachesBelowPartitionBaseDn(request)) {
            return send(all.iterator().next(), request, handle);
        }
        final Set<Dn> entriesSeen = ConcurrentHashMap.newKeySet();
        final AtomicReference<Response> finalResult = new AtomicReference<>();
        return Flowable.merge(Flowable.fromIterable(all).map(partition -> send(partition, request, handle)))
                .filter(response -> {
                    if (response instanceof Result) {
                        finalResult.compareAndSet(null, response);
                        return false;
                    }
                    if (response instanceof SearchResultEntry) {
                        final Dn name = ((SearchResultEntry) response).getName();
                        return partitionDnOf(name) != null || entriesSeen.add(name);
                    }
                    return true;
                })
                .concatWith(Maybe.fromCallable(finalResult::get));
    }

    private static Flowable<Response> send(final LdapClient partition, final Request request,
            final RequestHandle handle) {
        return Utils.tryWith(partition.connect(), socket -> Flowable.using(handle::newNestedRequestHandle,
                nestedHandle -> socket.send(request, nestedHandle), RequestHandle::detach));
    }

    private final class DistributedLdapClientSocket implements LdapClientSocket {
        private final ConnectionState state = new ConnectionState();

        @Override
        public Flowable<Response> send(final Request request, final RequestHandle handle) {
            return state.ensureSocketNotClosed()
                    .andThen(Flowable.defer(() -> distribute(request, handle)))
                    .compose(handle::monitorRequestState);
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

        /** Requests use connections of their own, so closing only marks this socket closed. */
        @Override
        public void close(final UnbindRequest request, final String reason) {
            state.handleConnectionClosed();
        }
    }
}
