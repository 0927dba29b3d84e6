package org.braledex.i18n.slf4j;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs {@link LocalizableMessage}s through an slf4j logger. A Throwable last argument is also
 * passed to slf4j as the exception. Nothing is formatted when the level is disabled.
 */
public final class LocalizedLogger {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Logger logger;

    private LocalizedLogger(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns a logger named after the calling class.
     *
     * @return The logger.
     */
    public static LocalizedLogger getLoggerForThisClass() {
        return new LocalizedLogger(LoggerFactory.getLogger(WALKER.getCallerClass()));
    }

    private static Throwable lastThrowable(final Object... args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }

    /**
     * Logs a trace message.
     *
     * @param format The format, in {@code String.format} syntax.
     * @param args The arguments.
     */
    public void trace(final String format, final Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(LocalizableMessage.raw(format, args).toString(), lastThrowable(args));
        }
    }

    /**
     * Logs an exception at trace level.
     *
     * @param t The exception.
     */
    public void traceException(final Throwable t) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.valueOf(t), t);
        }
    }

    /**
     * Logs a debug message.
     *
     * @param message The message.
     */
    public void debug(final LocalizableMessage message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message.toString());
        }
    }

    /**
     * Logs an error message.
     *
     * @param message The message.
     */
    public void error(final LocalizableMessage message) {
        if (logger.isErrorEnabled()) {
            logger.error(message.toString());
        }
    }

    /**
     * Logs a warning.
     *
     * @param <T1> The type of the first argument.
     * @param d The message.
     * @param a1 The first argument.
     */
    public <T1> void warn(final Arg1<T1> d, final T1 a1) {
        if (logger.isWarnEnabled()) {
            logger.warn(d.get(a1).toString(), lastThrowable(a1));
        }
    }

    /**
     * Logs a warning.
     *
     * @param <T1> The type of the first argument.
     * @param <T2> The type of the second argument.
     * @param d The message.
     * @param a1 The first argument.
     * @param a2 The second argument.
     */
    public <T1, T2> void warn(final Arg2<T1, T2> d, final T1 a1, final T2 a2) {
        if (logger.isWarnEnabled()) {
            logger.warn(d.get(a1, a2).toString(), lastThrowable(a1, a2));
        }
    }

    /**
     * Logs a warning.
     *
     * @param <T1> The type of the first argument.
     * @param <T2> The type of the second argument.
     * @param <T3> The type of the third argument.
     * @param d The message.
     * @param a1 The first argument.
     * @param a2 The second argument.
     * @param a3 The third argument.
     */
    public <T1, T2, T3> void warn(final Arg3<T1, T2, T3> d, final T1 a1, final T2 a2, final T3 a3) {
        if (logger.isWarnEnabled()) {
            logger.warn(d.get(a1, a2, a3).toString(), lastThrowable(a1, a2, a3));
        }
    }

    /**
     * Logs an error.
     *
     * @param <T1> The type of the first argument.
     * @param d The message.
     * @param a1 The first argument.
     */
    public <T1> void error(final Arg1<T1> d, final T1 a1) {
        if (logger.isErrorEnabled()) {
            logger.error(d.get(a1).toString(), lastThrowable(a1));
        }
    }

    /**
     * Logs an error.
     *
     * @param <T1> The type of the first argument.
     * @param <T2> The type of the second argument.
     * @param <T3> The type of the third argument.
     * @param d The message.
     * @param a1 The first argument.
     * @param a2 The second argument.
     * @param a3 The third argument.
     */
    public <T1, T2, T3> void error(final Arg3<T1, T2, T3> d, final T1 a1, final T2 a2, final T3 a3) {
        if (logger.isErrorEnabled()) {
            logger.error(d.get(a1, a2, a3).toString(), lastThrowable(a1, a2, a3));
        }
    }
}
