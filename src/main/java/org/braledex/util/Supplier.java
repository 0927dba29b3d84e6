package org.braledex.util;

/**
 * A supplier that may throw a checked exception.
 *
 * @param <T> The type of the supplied value.
 * @param <E> The type of the exception.
 */
@FunctionalInterface
public interface Supplier<T, E extends Exception> {
    /**
     * Returns a value.
     *
     * @return The value.
     * @throws E If the value cannot be supplied.
     */
    T get() throws E;
}
