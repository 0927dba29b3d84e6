package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;

/** A compare request: does the entry have this attribute value? */
public final class CompareRequest extends AbstractRequest<CompareRequest> {
    private final Dn name;
    private final String attributeDescription;
    private final ByteString assertionValue;

    CompareRequest(final Dn name, final String attributeDescription, final ByteString assertionValue) {
        this.name = name;
        this.attributeDescription = attributeDescription;
        this.assertionValue = assertionValue;
    }

    /** Returns the name of the entry to compare. */
    public Dn getName() {
        return name;
    }

    /** Returns the attribute description. */
    public String getAttributeDescription() {
        return attributeDescription;
    }

    /** Returns the value to compare. */
    public ByteString getAssertionValue() {
        return assertionValue;
    }

    @Override
    public RequestType getType() {
        return RequestType.COMPARE;
    }
}
