package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ResultCode;

/** An extended result of any OID. */
public final class GenericExtendedResult extends ExtendedResult {
    GenericExtendedResult(final ResultCode resultCode) {
        super(resultCode);
    }

    /** Sets the OID of the response. */
    public GenericExtendedResult setOid(final String oid) {
        this.oid = oid;
        return this;
    }

    /** Sets the value of the response. */
    public GenericExtendedResult setValue(final ByteString value) {
        this.value = value;
        return this;
    }
}
