package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;

/** An add request: the entry to add. */
public final class AddRequest extends AbstractRequest<AddRequest> {
    private final Entry entry;

    AddRequest(final Entry entry) {
        this.entry = entry;
    }

    /** Returns the name of the entry to add. */
    public Dn getName() {
        return entry.getName();
    }

    /** Returns the entry to add. */
    public Entry getEntry() {
        return entry;
    }

    @Override
    public RequestType getType() {
        return RequestType.ADD;
    }
}
