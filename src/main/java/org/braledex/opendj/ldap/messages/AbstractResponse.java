package org.braledex.opendj.ldap.messages;

/**
 * Base of the response classes. The bound keeps the common supertype of two response classes well
 * formed, e.g. in {@code Flowable.just(intermediateResponse, extendedResult)}.
 *
 * @param <R> the concrete type, returned by chained methods
 */
public abstract class AbstractResponse<R extends Response> extends AbstractMessage<R> implements Response {
    AbstractResponse() {
        // Subclassed in this package only.
    }
}
