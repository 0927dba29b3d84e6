package org.braledex.util;

import java.util.Collection;

/** String utilities. */
public final class Strings {
    private Strings() {
        // Utility class.
    }

    /**
     * Appends the string forms of the values to the builder, separated by the separator.
     *
     * @param builder The builder to append to.
     * @param separator The separator.
     * @param values The values.
     * @return The builder.
     */
    public static StringBuilder joinAsString(final StringBuilder builder, final String separator,
            final Collection<?> values) {
        boolean first = true;
        for (final Object value : values) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }
        return builder;
    }
}
