package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/** An LdapException telling that an entry does not exist or a search found none. */
public class EntryNotFoundException extends LdapException {
    private static final long serialVersionUID = 1L;

    /** Creates a new exception for a failed result. */
    protected EntryNotFoundException(final Result result) {
        super(result);
    }
}
