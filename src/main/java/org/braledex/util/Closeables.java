package org.braledex.util;

import java.io.Closeable;
import java.util.Arrays;

/** Closes resources, ignoring failures. */
public final class Closeables {
    private Closeables() {
        // Utility class.
    }

    /**
     * Closes each non-null resource, ignoring exceptions.
     *
     * @param resources The resources to close.
     */
    public static void closeSilently(final Closeable... resources) {
        if (resources != null) {
            closeSilently(Arrays.asList(resources));
        }
    }

    /**
     * Closes each non-null resource, ignoring exceptions.
     *
     * @param resources The resources to close.
     */
    public static void closeSilently(final Iterable<? extends Closeable> resources) {
        if (resources == null) {
            return;
        }
        for (final Closeable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (final Exception ignored) {
                    // Ignored.
                }
            }
        }
    }
}
