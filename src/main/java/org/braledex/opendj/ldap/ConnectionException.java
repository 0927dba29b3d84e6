package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/** An LdapException telling that the connection to the server failed or was lost. */
public class ConnectionException extends LdapException {
    private static final long serialVersionUID = 1L;

    /** Creates a new exception for a failed result. */
    protected ConnectionException(final Result result) {
        super(result);
    }
}
