package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ResultCode;

/** The result of an extended request, or an unsolicited notification: an optional OID and value. */
public abstract class ExtendedResult extends AbstractResult<ExtendedResult> {
    String oid;
    ByteString value;

    ExtendedResult(final ResultCode resultCode) {
        super(resultCode);
    }

    /** Returns the OID of the response, or {@code null}. */
    public String getOid() {
        return oid;
    }

    /** Returns the value of the response, or {@code null}. */
    public ByteString getValue() {
        return value;
    }
}
