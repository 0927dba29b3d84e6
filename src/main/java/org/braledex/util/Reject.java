package org.braledex.util;

/** Argument and state checks. */
public final class Reject {
    private Reject() {
        // Utility class.
    }

    /**
     * Throws a NullPointerException if any of the objects is {@code null}.
     *
     * @param objects The objects to check.
     */
    public static void ifNull(final Object... objects) {
        if (objects == null) {
            throw new NullPointerException();
        }
        for (final Object o : objects) {
            if (o == null) {
                throw new NullPointerException();
            }
        }
    }

    /**
     * Throws a NullPointerException with the given message if the object is {@code null}.
     *
     * @param object The object to check.
     * @param message The exception message.
     */
    public static void ifNull(final Object object, final String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Throws an IllegalArgumentException if the condition is true.
     *
     * @param condition The condition.
     * @param message The exception message.
     */
    public static void ifTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an IllegalArgumentException unless the condition is true.
     *
     * @param condition The condition.
     * @param message The exception message.
     */
    public static void unless(final boolean condition, final String message) {
        ifTrue(!condition, message);
    }

    /**
     * Throws an IllegalStateException if the condition is true.
     *
     * @param condition The condition.
     * @param message The exception message.
     */
    public static void rejectStateIfTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Returns the object, or throws a NullPointerException if it is {@code null}.
     *
     * @param <T> The type of the object.
     * @param object The object to check.
     * @return The object.
     */
    public static <T> T checkNotNull(final T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
}
