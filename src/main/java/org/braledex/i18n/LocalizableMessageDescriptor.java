package org.braledex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Describes a message held in a resource bundle; the nested ArgN classes fix its argument count.
 */
public abstract class LocalizableMessageDescriptor {
    private final Class<?> owner;
    private final String resourceBundleName;
    private final String key;
    private volatile String format;

    LocalizableMessageDescriptor(final Class<?> owner, final String resourceBundleName, final String key) {
        this.owner = owner;
        this.resourceBundleName = resourceBundleName;
        this.key = key;
    }

    /**
     * Returns the bundle entry of this message (the key itself if the entry cannot be found).
     *
     * @return The format of this message.
     */
    String getFormat() {
        String f = format;
        if (f == null) {
            try {
                final ClassLoader loader = owner.getClassLoader();
                f = ResourceBundle.getBundle(resourceBundleName, Locale.ROOT,
                        loader != null ? loader : ClassLoader.getSystemClassLoader()).getString(key);
            } catch (final MissingResourceException e) {
                f = key;
            }
            format = f;
        }
        return f;
    }

    LocalizableMessage message(final Object... args) {
        return new LocalizableMessage(getFormat(), args);
    }

    /**
     * Returns the text of this message without arguments.
     *
     * @return The bundle entry of this message.
     */
    @Override
    public String toString() {
        return getFormat();
    }

    /** A message with no arguments. */
    public static final class Arg0 extends LocalizableMessageDescriptor {
        /**
         * Creates a descriptor.
         *
         * @param owner The class declaring the message.
         * @param resourceBundleName The bundle base name.
         * @param key The bundle key.
         * @param ordinal The ordinal (unused).
         */
        public Arg0(final Class<?> owner, final String resourceBundleName, final String key, final int ordinal) {
            super(owner, resourceBundleName, key);
        }

        /**
         * Returns the message.
         *
         * @return The message.
         */
        public LocalizableMessage get() {
            return message();
        }
    }

    /**
     * A message with one argument.
     *
     * @param <T1> The type of the first argument.
     */
    public static final class Arg1<T1> extends LocalizableMessageDescriptor {
        /**
         * Creates a descriptor.
         *
         * @param owner The class declaring the message.
         * @param resourceBundleName The bundle base name.
         * @param key The bundle key.
         * @param ordinal The ordinal (unused).
         */
        public Arg1(final Class<?> owner, final String resourceBundleName, final String key, final int ordinal) {
            super(owner, resourceBundleName, key);
        }

        /**
         * Returns the message formatted with the argument.
         *
         * @param a1 The first argument.
         * @return The message.
         */
        public LocalizableMessage get(final T1 a1) {
            return message(a1);
        }
    }

    /**
     * A message with two arguments.
     *
     * @param <T1> The type of the first argument.
     * @param <T2> The type of the second argument.
     */
    public static final class Arg2<T1, T2> extends LocalizableMessageDescriptor {
        /**
         * Creates a descriptor.
         *
         * @param owner The class declaring the message.
         * @param resourceBundleName The bundle base name.
         * @param key The bundle key.
         * @param ordinal The ordinal (unused).
         */
        public Arg2(final Class<?> owner, final String resourceBundleName, final String key, final int ordinal) {
            super(owner, resourceBundleName, key);
        }

        /**
         * Returns the message formatted with the arguments.
         *
         * @param a1 The first argument.
         * @param a2 The second argument.
         * @return The message.
         */
        public LocalizableMessage get(final T1 a1, final T2 a2) {
            return message(a1, a2);
        }
    }

    /**
     * A message with three arguments.
     *
     * @param <T1> The type of the first argument.
     * @param <T2> The type of the second argument.
     * @param <T3> The type of the third argument.
     */
    public static final class Arg3<T1, T2, T3> extends LocalizableMessageDescriptor {
        /**
         * Creates a descriptor.
         *
         * @param owner The class declaring the message.
         * @param resourceBundleName The bundle base name.
         * @param key The bundle key.
         * @param ordinal The ordinal (unused).
         */
        public Arg3(final Class<?> owner, final String resourceBundleName, final String key, final int ordinal) {
            super(owner, resourceBundleName, key);
        }

        /**
         * Returns the message formatted with the arguments.
         *
         * @param a1 The first argument.
         * @param a2 The second argument.
         * @param a3 The third argument.
         * @return The message.
         */
        public LocalizableMessage get(final T1 a1, final T2 a2, final T3 a3) {
            return message(a1, a2, a3);
        }
    }
}
