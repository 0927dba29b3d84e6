package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/** An LDAP request, with its controls. */
public interface Request extends ProtocolOp {
    /** The kinds of request. */
    enum RequestType {
        ABANDON, ADD, BIND, COMPARE, DELETE, EXTENDED, MODIFY, MODIFY_DN, SEARCH, UNBIND
    }

    /** Returns the kind of this request. */
    RequestType getType();

    /** Adds a control to this request and returns the request. */
    Request addControl(Control control);

    /** Returns the controls of this request. */
    List<Control> getControls();

    /**
     * Returns the first control having the decoder's OID, decoded, or {@code null} if there is none.
     *
     * @throws DecodeException if the control is malformed
     */
    <C> C getControl(ControlDecoder<C> decoder) throws DecodeException;
}
