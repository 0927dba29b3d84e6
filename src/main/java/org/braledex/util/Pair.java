package org.braledex.util;

/**
 * An immutable pair of values.
 *
 * @param <F> The type of the first value.
 * @param <S> The type of the second value.
 */
public final class Pair<F, S> {
    private final F first;
    private final S second;

    private Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair.
     *
     * @param <F> The type of the first value.
     * @param <S> The type of the second value.
     * @param first The first value.
     * @param second The second value.
     * @return The pair.
     */
    public static <F, S> Pair<F, S> of(final F first, final S second) {
        return new Pair<>(first, second);
    }

    /**
     * Returns the first value.
     *
     * @return The first value.
     */
    public F getFirst() {
        return first;
    }

    /**
     * Returns the second value.
     *
     * @return The second value.
     */
    public S getSecond() {
        return second;
    }
}
