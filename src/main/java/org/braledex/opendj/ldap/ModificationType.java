package org.braledex.opendj.ldap;

/** The operation of a modification in a modify request. */
public enum ModificationType {
    /** Add values. */
    ADD,
    /** Delete values, or the attribute. */
    DELETE,
    /** Replace all values. */
    REPLACE,
    /** Increment the value (RFC 4525). */
    INCREMENT;

    /** Returns the integer value of this type. */
    public int intValue() {
        return ordinal();
    }

    /** Returns the type having this integer value, or {@code null} if there is none. */
    public static ModificationType valueOf(final int intValue) {
        return intValue >= 0 && intValue < values().length ? values()[intValue] : null;
    }
}
