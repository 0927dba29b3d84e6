package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;

/** A delete request: the name of the entry to delete. */
public final class DeleteRequest extends AbstractRequest<DeleteRequest> {
    private final Dn name;

    DeleteRequest(final Dn name) {
        this.name = name;
    }

    /** Returns the name of the entry to delete. */
    public Dn getName() {
        return name;
    }

    @Override
    public RequestType getType() {
        return RequestType.DELETE;
    }
}
