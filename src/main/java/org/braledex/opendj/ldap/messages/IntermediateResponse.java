package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;

/** An intermediate response: an optional OID and value sent before the final result. */
public final class IntermediateResponse extends AbstractResponse<IntermediateResponse> {
    private final String oid;
    private final ByteString value;

    IntermediateResponse(final String oid, final ByteString value) {
        this.oid = oid;
        this.value = value;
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
