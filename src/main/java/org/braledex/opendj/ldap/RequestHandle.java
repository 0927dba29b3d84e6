package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handle used to cancel a request. A nested handle is cancelled together with its parent.
 */
public final class RequestHandle {
    private final RequestHandle parent;
    private final CompletableSubject cancelled = CompletableSubject.create();
    private final Set<RequestHandle> children = ConcurrentHashMap.newKeySet();

    private RequestHandle(final RequestHandle parent) {
        this.parent = parent;
    }

    /**
     * Creates a new request handle.
     *
     * @return A new request handle.
     */
    public static RequestHandle newRequestHandle() {
        return new RequestHandle(null);
    }

    /** Cancels the requests monitored by this handle and by its nested handles. */
    public void cancel() {
        if (!cancelled.hasComplete()) {
            cancelled.onComplete();
            children.forEach(RequestHandle::cancel);
        }
    }

    /**
     * Returns the provided flow ending with a CLIENT_SIDE_USER_CANCELLED error once this handle is cancelled.
     *
     * @param <T> The type of the elements.
     * @param flow The flow to monitor.
     * @return The monitored flow.
     */
    public <T> Flowable<T> monitorRequestState(final Flowable<T> flow) {
        final Flowable<T> cancelledError = Flowable.error(() -> LdapException.newLdapException(
                ResultCode.CLIENT_SIDE_USER_CANCELLED, "The request has been cancelled"));
        // A request whose handle is already cancelled is never subscribed, so it is not sent.
        return Flowable.defer(() -> cancelled.hasComplete() ? cancelledError
                : flow.takeUntil(cancelled.andThen(cancelledError)));
    }

    /**
     * Creates a handle which is cancelled when this one is.
     *
     * @return The nested handle.
     */
    public RequestHandle newNestedRequestHandle() {
        final RequestHandle child = new RequestHandle(this);
        children.add(child);
        if (cancelled.hasComplete()) {
            child.cancel();
        }
        return child;
    }

    /** Unlinks this handle from its parent. */
    public void detach() {
        if (parent != null) {
            parent.children.remove(this);
        }
    }
}
