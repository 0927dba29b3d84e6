package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;

/**
 * A connection to an LDAP server. Responses flow as described by {@link #send(Request, RequestHandle)}.
 */
public interface LdapClientSocket extends Closeable {

    /**
     * Sends a request. The flow emits search entries, references and intermediate responses, then a final
     * successful result before completing; a final result which is not a success ends the flow with an
     * {@link LdapException} carrying it. Sending an unbind request closes the socket.
     *
     * @param request The request to send.
     * @param handle The handle which can cancel the request.
     * @return The flow of responses.
     */
    Flowable<Response> send(Request request, RequestHandle handle);

    /**
     * Sends a request with a fresh request handle.
     *
     * @param request The request to send.
     * @return The flow of responses.
     */
    default Flowable<Response> send(final Request request) {
        return send(request, RequestHandle.newRequestHandle());
    }

    /**
     * Sends a search request which is expected to return exactly one entry.
     *
     * @param request The search request.
     * @return A single emitting the entry, or failing with CLIENT_SIDE_NO_RESULTS_RETURNED when there is none
     *         and CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED when there are several.
     */
    default Single<SearchResultEntry> searchSingleEntry(final SearchRequest request) {
        return send(request)
                .ofType(SearchResultEntry.class)
                .toList()
                .flatMap(entries -> {
                    if (entries.isEmpty()) {
                        return Single.error(LdapException.newLdapException(
                                ResultCode.CLIENT_SIDE_NO_RESULTS_RETURNED,
                                "The search request returned no entry"));
                    } else if (entries.size() > 1) {
                        return Single.error(LdapException.newLdapException(
                                ResultCode.CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED,
                                "The search request returned " + entries.size() + " entries instead of one"));
                    }
                    return Single.just(entries.get(0));
                });
    }

    /**
     * Returns whether this socket can still be used: it is neither closed nor failed.
     *
     * @return {@code true} if this socket is usable.
     */
    boolean isValid();

    /**
     * Returns whether this socket has been closed by its user.
     *
     * @return {@code true} if this socket is closed.
     */
    boolean isClosed();

    /**
     * Registers a listener of connection events.
     *
     * @param listener The listener.
     */
    void addConnectionEventListener(ConnectionEventListener listener);

    /**
     * Removes a listener of connection events.
     *
     * @param listener The listener.
     */
    void removeConnectionEventListener(ConnectionEventListener listener);

    /**
     * Closes this socket, sending the unbind request first when connected.
     *
     * @param request The unbind request to send.
     * @param reason The reason of the close, may be {@code null}.
     */
    void close(UnbindRequest request, String reason);

    /** Closes this socket with a plain unbind request. */
    @Override
    default void close() {
        close(Requests.newUnbindRequest(), null);
    }
}
