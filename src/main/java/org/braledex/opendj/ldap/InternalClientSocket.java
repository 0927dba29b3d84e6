package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.UnbindRequest;

/** An {@link LdapClientSocket} which passes the requests to a handler in the same process. */
final class InternalClientSocket implements LdapClientSocket {
    private final BiFunction<Integer, Request, Flowable<Response>> handler;
    private final ConnectionState state = new ConnectionState();
    private final AtomicInteger nextMessageId = new AtomicInteger(1);
    /** Completed once the socket is closed, so that pending requests fail. */
    private final CompletableSubject closed = CompletableSubject.create();

    /**
     * Creates a socket passing the requests to the provided handler.
     *
     * @param handler The handler of the requests, called with the message id and the request.
     */
    InternalClientSocket(final BiFunction<Integer, Request, Flowable<Response>> handler) {
        this.handler = handler;
    }

    @Override
    public Flowable<Response> send(final Request request, final RequestHandle handle) {
        if (request instanceof UnbindRequest) {
            return Flowable.fromAction(() -> close((UnbindRequest) request, null));
        }
        final Flowable<Response> responses = state.ensureSocketNotClosed()
                // The close watcher starts after the check, so a request after close fails once.
                .andThen(Flowable.defer(() -> handler.apply(nextMessageId.getAndIncrement(), request))
                        .takeUntil(closed.andThen(state.ensureSocketNotClosed().toFlowable())))
                .onErrorResumeNext(t -> Flowable.error(LdapException.newLdapException(t)))
                .map(response -> {
                    if (response instanceof Result && !((Result) response).isSuccess()) {
                        throw LdapException.newLdapException((Result) response);
                    }
                    return response;
                });
        return handle.monitorRequestState(responses);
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
        if (state.isClosed()) {
            return;
        }
        state.handleConnectionClosed();
        closed.onComplete();
        if (request != null) {
            try {
                handler.apply(nextMessageId.getAndIncrement(), request).subscribe(r -> { }, e -> { });
            } catch (Throwable ignored) {
                // The handler does not need to support unbind requests.
            }
        }
    }
}
