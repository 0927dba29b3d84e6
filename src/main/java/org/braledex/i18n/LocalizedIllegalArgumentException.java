package org.braledex.i18n;

/** An IllegalArgumentException whose message is a {@link LocalizableMessage}. */
public class LocalizedIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message The message.
     */
    public LocalizedIllegalArgumentException(final LocalizableMessage message) {
        super(String.valueOf(message));
    }
}
