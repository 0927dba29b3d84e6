package org.braledex.opendj.ldap;

import java.io.IOException;

/** Thrown when a malformed protocol element (PDU, control, ASN.1 element) is decoded. */
public final class DecodeException extends IOException {
    private static final long serialVersionUID = 1L;

    /** Creates a new decode exception with a message. */
    public DecodeException(final String message) {
        super(message);
    }

    /** Creates a new decode exception with a message and a cause. */
    public DecodeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
