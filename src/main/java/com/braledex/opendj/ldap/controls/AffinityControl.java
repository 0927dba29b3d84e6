package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.util.Reject;

/** A request control whose value tells a load balancer to send requests of equal value to the same server. */
public final class AffinityControl extends Control {
    /** The OID of this control. */
    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.2";

    /** Decodes affinity controls; a control without a value is malformed. */
    public static final ControlDecoder<AffinityControl> DECODER = new ControlDecoder<>() {
        @Override
        public String getOid() {
            return OID;
        }

        @Override
        public AffinityControl decodeControl(final Control control) throws DecodeException {
            if (control instanceof AffinityControl) {
                return (AffinityControl) control;
            } else if (control.getValue() == null) {
                throw new DecodeException("The affinity control has no value");
            }
            return new AffinityControl(control.getValue(), control.isCritical());
        }
    };

    private AffinityControl(final ByteString affinityValue, final boolean critical) {
        super(OID, critical, affinityValue);
    }

    /** Returns an affinity control with this value. */
    public static AffinityControl newControl(final ByteString affinityValue, final boolean critical) {
        Reject.ifNull(affinityValue);
        return new AffinityControl(affinityValue, critical);
    }

    /** Returns the affinity value. */
    public ByteString getAffinityValue() {
        return getValue();
    }
}
