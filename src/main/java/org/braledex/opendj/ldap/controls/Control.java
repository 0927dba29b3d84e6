package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.util.Reject;

/** A request or response control (RFC 4511 section 4.1.11): an OID, a criticality and an optional value. */
public class Control {
    private final String oid;
    private final boolean critical;
    private final ByteString value;

    /** Creates a control; the value may be null. */
    protected Control(final String oid, final boolean critical, final ByteString value) {
        Reject.ifNull(oid);
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    /** Returns a control with this OID, criticality and value (which may be null). */
    public static Control newControl(final String oid, final boolean critical, final ByteString value) {
        return new Control(oid, critical, value);
    }

    /** Returns the OID of this control. */
    public String getOid() {
        return oid;
    }

    /** Returns whether the control is critical. */
    public boolean isCritical() {
        return critical;
    }

    /** Returns the value of this control, or {@code null} if it has none. */
    public ByteString getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Control(" + oid + (critical ? ", critical" : "") + (value != null ? ", " + value.length() + " bytes" : "")
                + ")";
    }
}
