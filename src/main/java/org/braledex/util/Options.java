package org.braledex.util;

import java.util.HashMap;
import java.util.Map;

/** A mutable set of option values; options not set have their default value. */
public final class Options {
    private final Map<Option<?>, Object> values;

    private Options(final Map<Option<?>, Object> values) {
        this.values = values;
    }

    /**
     * Returns a new empty set of options.
     *
     * @return A new instance in which every option has its default value.
     */
    public static Options defaultOptions() {
        return new Options(new HashMap<>());
    }

    /**
     * Returns a mutable copy of the given options.
     *
     * @param options The options to copy.
     * @return An independent copy.
     */
    public static Options copyOf(final Options options) {
        Reject.ifNull(options);
        return new Options(new HashMap<>(options.values));
    }

    /**
     * Returns the value of an option, else its default value.
     *
     * @param <T> The type of the option's value.
     * @param option The option.
     * @return The value.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Sets the value of an option in this instance.
     *
     * @param <T> The type of the option's value.
     * @param option The option.
     * @param value The value, may be {@code null}.
     * @return This instance.
     */
    public <T> Options set(final Option<T> option, final T value) {
        Reject.ifNull(option);
        values.put(option, value);
        return this;
    }

    /**
     * Resets an option of this instance to its default value.
     *
     * @param option The option.
     * @return This instance.
     */
    public Options reset(final Option<?> option) {
        values.remove(option);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
