package org.braledex.i18n;

/**
 * A message: a format ({@code String.format} syntax) and its arguments, formatted when its text is
 * first needed.
 */
public final class LocalizableMessage implements CharSequence {
    private final String format;
    private final Object[] args;
    private String text;

    LocalizableMessage(final String format, final Object... args) {
        this.format = format;
        this.args = args;
    }

    /**
     * Creates a message from a format and its arguments.
     *
     * @param format The format, in {@code String.format} syntax.
     * @param args The arguments.
     * @return The message.
     */
    public static LocalizableMessage raw(final CharSequence format, final Object... args) {
        return new LocalizableMessage(String.valueOf(format), args);
    }

    @Override
    public int length() {
        return toString().length();
    }

    @Override
    public char charAt(final int index) {
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return toString().subSequence(start, end);
    }

    /**
     * Returns the text of this message: the format with the arguments (the format as is when there
     * are none).
     *
     * @return The text.
     */
    @Override
    public String toString() {
        String s = text;
        if (s == null) {
            s = args == null || args.length == 0 ? format : String.format(format, args);
            text = s;
        }
        return s;
    }
}
