package org.braledex.util;

/**
 * An option with a default value. An option is identified by its instance.
 *
 * @param <T> The type of the option's value.
 */
public final class Option<T> {
    private final T defaultValue;

    private Option(final T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Creates an option of the given type with the given default value.
     *
     * @param <T> The type of the option's value.
     * @param type The type of the option's value (raw class literals are accepted).
     * @param defaultValue The default value, may be {@code null}.
     * @return The new option.
     */
    public static <T> Option<T> of(final Class<? super T> type, final T defaultValue) {
        return new Option<>(defaultValue);
    }

    /**
     * Creates an option with the given default value.
     *
     * @param <T> The type of the option's value.
     * @param defaultValue The default value.
     * @return The new option.
     */
    public static <T> Option<T> withDefault(final T defaultValue) {
        return new Option<>(defaultValue);
    }

    /**
     * Returns the default value of this option.
     *
     * @return The default value, may be {@code null}.
     */
    public T getDefaultValue() {
        return defaultValue;
    }
}
