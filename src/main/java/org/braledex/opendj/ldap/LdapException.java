package org.braledex.opendj.ldap;

import java.io.IOException;

import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;

/** Thrown when an LDAP operation fails; it carries the failed {@link Result}. */
public class LdapException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Result result;

    /** Creates a new exception for a failed result. */
    protected LdapException(final Result result) {
        super(result.getResultCode() + ": " + result.getDiagnosticMessage(), result.getCause());
        this.result = result;
    }

    /** Returns the result of the failed operation. */
    public Result getResult() {
        return result;
    }

    /** Returns the result code of the failed operation. */
    public ResultCode getResultCode() {
        return result.getResultCode();
    }

    /** Returns an exception for this result, of the subclass matching its result code. */
    public static LdapException newLdapException(final Result result) {
        switch (result.getResultCode()) {
        case CLIENT_SIDE_SERVER_DOWN:
        case CLIENT_SIDE_CONNECT_ERROR:
            return new ConnectionException(result);
        case NO_SUCH_OBJECT:
        case CLIENT_SIDE_NO_RESULTS_RETURNED:
            return new EntryNotFoundException(result);
        default:
            return new LdapException(result);
        }
    }

    /** Returns an exception for this result code and diagnostic message. */
    public static LdapException newLdapException(final ResultCode resultCode, final CharSequence diagnosticMessage) {
        return newLdapException(resultCode, diagnosticMessage, null);
    }

    /** Returns an exception for this result code, diagnostic message and cause. */
    public static LdapException newLdapException(final ResultCode resultCode, final CharSequence diagnosticMessage,
            final Throwable cause) {
        return newLdapException(Responses.newResult(resultCode).setDiagnosticMessage(diagnosticMessage).setCause(cause));
    }

    /**
     * Returns the throwable if it is an LdapException, else an exception with the result code
     * CLIENT_SIDE_SERVER_DOWN for an IOException and OTHER for anything else.
     */
    public static LdapException newLdapException(final Throwable t) {
        if (t instanceof LdapException) {
            return (LdapException) t;
        }
        final ResultCode rc = t instanceof IOException ? ResultCode.CLIENT_SIDE_SERVER_DOWN : ResultCode.OTHER;
        return newLdapException(rc, t.getMessage(), t);
    }
}
