package org.braledex.opendj.ldap.messages;

/**
 * Base of the request classes. The bound keeps the common supertype of two request classes well
 * formed, e.g. in {@code List.of(deleteRequest, searchRequest)}.
 *
 * @param <R> the concrete type, returned by chained methods
 */
public abstract class AbstractRequest<R extends Request> extends AbstractMessage<R> implements Request {
    AbstractRequest() {
        // Subclassed in this package only.
    }
}
