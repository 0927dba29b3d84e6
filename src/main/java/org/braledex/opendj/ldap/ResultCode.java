package org.braledex.opendj.ldap;

/** LDAP result codes (RFC 4511) and the codes this SDK uses for errors detected on the client side. */
public enum ResultCode {
    SUCCESS(0), OPERATIONS_ERROR(1), PROTOCOL_ERROR(2), TIME_LIMIT_EXCEEDED(3), SIZE_LIMIT_EXCEEDED(4),
    COMPARE_FALSE(5), COMPARE_TRUE(6), AUTH_METHOD_NOT_SUPPORTED(7), STRONGER_AUTH_REQUIRED(8), REFERRAL(10),
    ADMIN_LIMIT_EXCEEDED(11), UNAVAILABLE_CRITICAL_EXTENSION(12), CONFIDENTIALITY_REQUIRED(13),
    SASL_BIND_IN_PROGRESS(14), NO_SUCH_ATTRIBUTE(16), UNDEFINED_ATTRIBUTE_TYPE(17), INAPPROPRIATE_MATCHING(18),
    CONSTRAINT_VIOLATION(19), ATTRIBUTE_OR_VALUE_EXISTS(20), INVALID_ATTRIBUTE_SYNTAX(21), NO_SUCH_OBJECT(32),
    ALIAS_PROBLEM(33), INVALID_DN_SYNTAX(34), ALIAS_DEREFERENCING_PROBLEM(36), INAPPROPRIATE_AUTHENTICATION(48),
    INVALID_CREDENTIALS(49), INSUFFICIENT_ACCESS_RIGHTS(50), BUSY(51), UNAVAILABLE(52), UNWILLING_TO_PERFORM(53),
    LOOP_DETECT(54), NAMING_VIOLATION(64), OBJECTCLASS_VIOLATION(65), NOT_ALLOWED_ON_NONLEAF(66),
    NOT_ALLOWED_ON_RDN(67), ENTRY_ALREADY_EXISTS(68), OBJECTCLASS_MODS_PROHIBITED(69), AFFECTS_MULTIPLE_DSAS(71),
    OTHER(80),
    /** The connection to the server was lost or could not be used. */
    CLIENT_SIDE_SERVER_DOWN(81),
    /** A local error occurred on the client. */
    CLIENT_SIDE_LOCAL_ERROR(82),
    /** A request could not be encoded. */
    CLIENT_SIDE_ENCODING_ERROR(83),
    /** A response could not be decoded. */
    CLIENT_SIDE_DECODING_ERROR(84),
    /** No response arrived in time. */
    CLIENT_SIDE_TIMEOUT(85),
    /** The request was cancelled by the user. */
    CLIENT_SIDE_USER_CANCELLED(88),
    /** No connection to the server could be established. */
    CLIENT_SIDE_CONNECT_ERROR(91),
    /** The operation is not supported by the client. */
    CLIENT_SIDE_NOT_SUPPORTED(92),
    /** A search that should have returned an entry returned none. */
    CLIENT_SIDE_NO_RESULTS_RETURNED(94),
    /** A search that should have returned one entry returned several. */
    CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED(95);

    private final int intValue;

    ResultCode(final int intValue) {
        this.intValue = intValue;
    }

    /** Returns the integer value of this result code. */
    public int intValue() {
        return intValue;
    }

    /** Returns the result code having this integer value, or {@link #OTHER} if there is none. */
    public static ResultCode valueOf(final int intValue) {
        for (final ResultCode rc : values()) {
            if (rc.intValue == intValue) {
                return rc;
            }
        }
        return OTHER;
    }

    /** Returns {@code true} for the codes of errors detected on the client side. */
    public boolean isClientError() {
        return name().startsWith("CLIENT_SIDE_");
    }

    /** Returns {@code true} for errors that may go away if the request is retried later. */
    public boolean isTransientError() {
        switch (this) {
        case BUSY:
        case UNAVAILABLE:
        case CLIENT_SIDE_SERVER_DOWN:
        case CLIENT_SIDE_CONNECT_ERROR:
        case CLIENT_SIDE_TIMEOUT:
            return true;
        default:
            return false;
        }
    }
}
