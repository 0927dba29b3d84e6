package org.braledex.opendj.io.rx;

/** Thrown when a transport is requested by a name that no transport has. */
public class UnknownRxTransportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String transportName;

    /**
     * Creates the exception.
     *
     * @param transportName
     *            The unknown transport name.
     * @param message
     *            The message.
     */
    public UnknownRxTransportException(final String transportName, final String message) {
        super(message);
        this.transportName = transportName;
    }

    /**
     * Returns the unknown transport name.
     *
     * @return The unknown transport name.
     */
    public String getTransportName() {
        return transportName;
    }
}
