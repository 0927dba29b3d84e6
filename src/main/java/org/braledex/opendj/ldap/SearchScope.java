package org.braledex.opendj.ldap;

/** The scope of a search request. */
public enum SearchScope {
    /** Only the base entry. */
    BASE_OBJECT,
    /** The immediate children of the base entry. */
    SINGLE_LEVEL,
    /** The base entry and all entries below it. */
    WHOLE_SUBTREE,
    /** All entries below the base entry, not the base entry itself. */
    SUBORDINATES;

    /** Returns the integer value of this scope. */
    public int intValue() {
        return ordinal();
    }

    /** Returns the scope having this integer value, or {@code null} if there is none. */
    public static SearchScope valueOf(final int intValue) {
        return intValue >= 0 && intValue < values().length ? values()[intValue] : null;
    }
}
