package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;

/** An extended request: an OID and an optional value. */
public class ExtendedRequest extends AbstractRequest<ExtendedRequest> {
    private final String oid;
    private final ByteString value;

    ExtendedRequest(final String oid, final ByteString value) {
        this.oid = oid;
        this.value = value;
    }

    /** Returns the OID of the extended operation. */
    public String getOid() {
        return oid;
    }

    /** Returns the value of the request, or {@code null} if it has none. */
    public ByteString getValue() {
        return value;
    }

    @Override
    public RequestType getType() {
        return RequestType.EXTENDED;
    }
}
