package org.braledex.util.time;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.util.Reject;

/** An amount of time in a unit, or the unlimited duration. */
public final class Duration {
    private static final Pattern PATTERN = Pattern.compile("(\\d+)\\s*([a-z]+)");
    private static final Duration UNLIMITED = new Duration(Long.MAX_VALUE, TimeUnit.DAYS);
    private static final Duration ZERO = new Duration(0, TimeUnit.MILLISECONDS);

    private final long value;
    private final TimeUnit unit;

    private Duration(final long value, final TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Returns a duration of the given value in the given unit. A {@code null} unit is accepted with
     * the value 0 and gives the zero duration; {@code Long.MAX_VALUE} gives the unlimited duration.
     *
     * @param value The amount of time, not negative.
     * @param unit The unit, or {@code null} when the value is 0.
     * @return The duration.
     */
    public static Duration duration(final long value, final TimeUnit unit) {
        Reject.ifTrue(value < 0, "negative duration: " + value);
        if (unit == null) {
            Reject.ifTrue(value != 0, "a duration needs a unit");
            return ZERO;
        }
        return value == Long.MAX_VALUE ? UNLIMITED : new Duration(value, unit);
    }

    /**
     * Parses a duration such as "5s", "10 ms", "3 minutes" or "unlimited". Units: ms, s, m, h, d,
     * or spelled out (millisecond(s), second(s), minute(s), hour(s), day(s)).
     *
     * @param text The text to parse.
     * @return The duration.
     * @throws IllegalArgumentException If the text is not a valid duration.
     */
    public static Duration duration(final String text) {
        Reject.ifNull(text, "duration cannot be null");
        final String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.equals("unlimited")) {
            return UNLIMITED;
        }
        final Matcher m = PATTERN.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid duration: '" + text + "'");
        }
        final long value;
        try {
            value = Long.parseLong(m.group(1));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("invalid duration: '" + text + "'", e);
        }
        return duration(value, parseUnit(m.group(2), text));
    }

    private static TimeUnit parseUnit(final String unit, final String text) {
        switch (unit) {
        case "ms": case "millisecond": case "milliseconds":
            return TimeUnit.MILLISECONDS;
        case "s": case "second": case "seconds":
            return TimeUnit.SECONDS;
        case "m": case "minute": case "minutes":
            return TimeUnit.MINUTES;
        case "h": case "hour": case "hours":
            return TimeUnit.HOURS;
        case "d": case "day": case "days":
            return TimeUnit.DAYS;
        default:
            throw new IllegalArgumentException("invalid duration unit in '" + text + "'");
        }
    }

    /**
     * Returns the amount of time in this duration's unit.
     *
     * @return The value ({@code Long.MAX_VALUE} when unlimited).
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns the unit of this duration.
     *
     * @return The unit.
     */
    public TimeUnit getUnit() {
        return unit;
    }

    /**
     * Converts this duration to the given unit (truncating); unlimited gives {@code Long.MAX_VALUE}.
     *
     * @param targetUnit The unit.
     * @return The amount of time in the unit.
     */
    public long to(final TimeUnit targetUnit) {
        return isUnlimited() ? Long.MAX_VALUE : targetUnit.convert(value, unit);
    }

    /**
     * Returns whether this duration is zero.
     *
     * @return {@code true} if zero.
     */
    public boolean isZero() {
        return value == 0;
    }

    /**
     * Returns whether this duration is unlimited.
     *
     * @return {@code true} if unlimited.
     */
    public boolean isUnlimited() {
        return value == Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return isUnlimited() ? "unlimited" : value + " " + unit.name().toLowerCase(Locale.ROOT);
    }
}
