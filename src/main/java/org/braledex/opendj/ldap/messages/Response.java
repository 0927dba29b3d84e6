package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/** An LDAP response (a result, a search result entry or reference, an intermediate response), with its controls. */
public interface Response extends ProtocolOp {
    /** Adds a control to this response and returns the response. */
    Response addControl(Control control);

    /** Returns the controls of this response. */
    List<Control> getControls();

    /**
     * Returns the first control having the decoder's OID, decoded, or {@code null} if there is none.
     *
     * @throws DecodeException if the control is malformed
     */
    <C> C getControl(ControlDecoder<C> decoder) throws DecodeException;
}
