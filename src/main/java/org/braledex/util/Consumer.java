package org.braledex.util;

/**
 * A consumer that may throw a checked exception.
 *
 * @param <T> The type of the consumed value.
 * @param <E> The type of the exception.
 */
@FunctionalInterface
public interface Consumer<T, E extends Exception> {
    /**
     * Consumes a value.
     *
     * @param value The value.
     * @throws E If the value cannot be consumed.
     */
    void accept(T value) throws E;
}
