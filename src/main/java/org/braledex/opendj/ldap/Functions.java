package org.braledex.opendj.ldap;

import java.util.function.Consumer;

/** Common functions. */
final class Functions {
    private static final Consumer<Object> EMPTY_CONSUMER = ignored -> { };

    /**
     * Returns a consumer which does nothing.
     *
     * @param <T> The type of the consumed values.
     * @return A consumer which does nothing.
     */
    @SuppressWarnings("unchecked")
    static <T> Consumer<T> emptyConsumer() {
        return (Consumer<T>) EMPTY_CONSUMER;
    }

    private Functions() {
    }
}
