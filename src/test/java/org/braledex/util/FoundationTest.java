/*
 * Tests the duration parser, Options, and a message looked up through CoreMessages. NAME is an
 * option whose default is "dflt", and the Options tests read and change it to show how defaults,
 * copies and resets interact.
 */
package org.braledex.util;

import static java.util.concurrent.TimeUnit.*;
import static org.braledex.util.time.Duration.duration;
import static org.junit.jupiter.api.Assertions.*;

import com.braledex.opendj.ldap.CoreMessages;
import java.util.concurrent.TimeUnit;
import org.braledex.util.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Fails any test in the class that runs longer than five seconds.
 */
@Timeout(5)
class FoundationTest {
    private static final Option<String> NAME = Option.withDefault("dflt");

    /**
     * Each row gives the text, the expected value and the expected unit. The quoted row keeps
     * surrounding spaces, so parsing must trim them, and the long unit names are accepted in
     * singular, plural and mixed case.
     */
    @ParameterizedTest
    @CsvSource({ "5s,5,SECONDS", "0ms,0,MILLISECONDS", "5m,5,MINUTES", "2h,2,HOURS", "1d,1,DAYS",
        "' 10 ms ',10,MILLISECONDS", "3 seconds,3,SECONDS", "1 minute,1,MINUTES", "7 Days,7,DAYS" })
    void parsesNumberAndUnit(final String text, final long value, final TimeUnit unit) {
        final Duration d = duration(text);
        assertEquals(value, d.getValue());
        assertEquals(unit, d.getUnit());
        assertEquals(value == 0, d.isZero());
        assertFalse(d.isUnlimited());
    }

    /**
     * The rejected inputs are empty text, a number without a unit, a unit without a number, an
     * unknown unit, a negative value, an extra token, a fraction, and a number too large for a
     * long.
     */
    @ParameterizedTest
    @ValueSource(strings = { "", "5", "s", "5x", "-5s", "5 s s", "1.5s", "99999999999999999999s" })
    void rejectsBadDurations(final String text) {
        assertThrows(IllegalArgumentException.class, () -> duration(text));
    }

    @Test
    void unlimitedAndNullUnit() {
        final Duration unlimited = duration(" Unlimited ");
        assertTrue(unlimited.isUnlimited());
        // Unlimited converts to Long.MAX_VALUE milliseconds, whereas five seconds converts to
        // 5000.
        assertEquals(Long.MAX_VALUE, unlimited.to(MILLISECONDS));
        assertTrue(duration(0, null).isZero());
        assertEquals(5000, duration("5s").to(MILLISECONDS));
    }

    @Test
    void optionsDefaultSetResetAndCopy() {
        final Options options = Options.defaultOptions();
        assertEquals("dflt", options.get(NAME));
        assertSame(options, options.set(NAME, "a"));
        // The copy keeps "a" after the original changes to "b", so it holds its own values.
        final Options copy = Options.copyOf(options);
        options.set(NAME, "b");
        assertEquals("a", copy.get(NAME));
        assertEquals("b", options.get(NAME));
        // reset returns the same instance and restores the default, and a fresh defaultOptions
        // still reads "dflt".
        assertSame(options, options.reset(NAME));
        assertEquals("dflt", options.get(NAME));
        assertEquals("dflt", Options.defaultOptions().get(NAME));
    }

    @Test
    void messageFormatsFromBundle() {
        // The argument is substituted into the bundle text for this message.
        assertEquals("Connections through the proxy 10.0.0.1 are not allowed",
                CoreMessages.ERR_DISALLOWED_PROXY.get("10.0.0.1").toString());
    }
}
