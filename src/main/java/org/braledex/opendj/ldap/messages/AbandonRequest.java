package org.braledex.opendj.ldap.messages;

/** An abandon request: the server should stop processing the request with this message ID. */
public final class AbandonRequest extends AbstractRequest<AbandonRequest> {
    private final int requestId;

    AbandonRequest(final int requestId) {
        this.requestId = requestId;
    }

    /** Returns the message ID of the request to abandon. */
    public int getRequestId() {
        return requestId;
    }

    @Override
    public RequestType getType() {
        return RequestType.ABANDON;
    }
}
