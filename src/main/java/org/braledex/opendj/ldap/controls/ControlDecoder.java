package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.DecodeException;

/**
 * Decodes controls of one OID into a control class of their own.
 *
 * @param <C> the decoded control type
 */
public interface ControlDecoder<C> {
    /** Returns the OID of the controls this decoder decodes. */
    String getOid();

    /**
     * Decodes a control having this decoder's OID.
     *
     * @throws DecodeException if the control is malformed
     */
    C decodeControl(Control control) throws DecodeException;
}
