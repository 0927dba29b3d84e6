package org.braledex.opendj.ldap.messages;

/** An unbind request: the client is closing the connection. */
public final class UnbindRequest extends AbstractRequest<UnbindRequest> {
    UnbindRequest() {
    }

    @Override
    public RequestType getType() {
        return RequestType.UNBIND;
    }
}
