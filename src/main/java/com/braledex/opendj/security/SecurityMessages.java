/*
 * Defines the security package's localizable messages as constant descriptors, each binding a key
 * in the resource bundle named by RESOURCE to a fixed number of typed arguments. Code elsewhere
 * formats a message by passing a descriptor exactly that many arguments, and the text itself lives
 * only in the bundle. The private constructor keeps the class to static use, and resourceName
 * exposes the bundle name that every descriptor shares.
 */
package com.braledex.opendj.security;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg3;

/**
 * Localizable messages for the security package.
 */
public final class SecurityMessages {

    /** The resource bundle name. */
    private static final String RESOURCE = "com.braledex.opendj.security.security";

    /**
     * Do not allow instantiation.
     */
    private SecurityMessages() {
        // Do nothing.
    }

    /**
     * Get the resource bundle name.
     *
     * @return The resource bundle name.
     */
    public static String resourceName() {
        // Returns the same constant that every descriptor below is built with, so code reading the
        // bundle directly resolves the same keys.
        return RESOURCE;
    }

    /**
     * Each descriptor passes this class, the bundle name, a key string identical to the field
     * name, and the same trailing value; the key must match an entry in the bundle, so renaming a
     * field without its key string, or the reverse, splits them apart.
     */
    public static final Arg1<Object> ERR_DNS_NAME_INVALID = new Arg1<Object>(SecurityMessages.class, RESOURCE,
            "ERR_DNS_NAME_INVALID", -1);

    /**
     * Arg0 descriptors take no arguments when formatted, so the whole message comes from the
     * bundle entry.
     */
    public static final Arg0 ERR_INVALID_DEPLOYMENT_ID = new Arg0(SecurityMessages.class, RESOURCE,
            "ERR_INVALID_DEPLOYMENT_ID", -1);

    public static final Arg0 ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION = new Arg0(SecurityMessages.class, RESOURCE,
            "ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION", -1);

    /**
     * The INVALID_SCRAM_* descriptors each take one argument of any type; only the count is
     * enforced by the compiler.
     */
    public static final Arg1<Object> INVALID_SCRAM_CLIENT_FINAL_MSG = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "INVALID_SCRAM_CLIENT_FINAL_MSG", -1);

    public static final Arg1<Object> INVALID_SCRAM_CLIENT_FIRST_MSG = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "INVALID_SCRAM_CLIENT_FIRST_MSG", -1);

    public static final Arg1<Object> INVALID_SCRAM_SERVER_FINAL_MSG = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "INVALID_SCRAM_SERVER_FINAL_MSG", -1);

    public static final Arg1<Object> INVALID_SCRAM_SERVER_FIRST_MSG = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "INVALID_SCRAM_SERVER_FIRST_MSG", -1);

    /**
     * Kept apart from INVALID_SCRAM_SERVER_FIRST_MSG, so it has its own key and bundle entry even
     * though it also takes one argument.
     */
    public static final Arg1<Object> INVALID_SCRAM_SERVER_FIRST_MSG_ITERATIONS = new Arg1<Object>(
            SecurityMessages.class, RESOURCE, "INVALID_SCRAM_SERVER_FIRST_MSG_ITERATIONS", -1);

    /**
     * The four MISSING_KEY_TYPE_IN_ALIASES descriptors differ only in key suffix; each takes three
     * arguments and needs its own bundle entry.
     */
    public static final Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_P_P = new Arg3<Object, Object, Object>(
            SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_P_P", -1);

    public static final Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_P_S = new Arg3<Object, Object, Object>(
            SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_P_S", -1);

    public static final Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_S_P = new Arg3<Object, Object, Object>(
            SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_S_P", -1);

    public static final Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_S_S = new Arg3<Object, Object, Object>(
            SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_S_S", -1);

    /**
     * The first two arguments are typed Number, so the compiler rejects non-numeric values in
     * those positions; the third accepts any object.
     */
    public static final Arg3<Number, Number, Object> SCRAM_CLIENT_BAD_ITERATIONS = new Arg3<Number, Number, Object>(
            SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_BAD_ITERATIONS", -1);

    public static final Arg0 SCRAM_CLIENT_BAD_SERVER_NONCE = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_BAD_SERVER_NONCE", -1);

    public static final Arg0 SCRAM_CLIENT_CANNOT_CREATE_FINAL_MSG = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_CANNOT_CREATE_FINAL_MSG", -1);

    /**
     * Takes one argument, unlike most of the neighbouring SCRAM_CLIENT descriptors, which take
     * none.
     */
    public static final Arg1<Object> SCRAM_CLIENT_SERVER_ERROR = new Arg1<Object>(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_SERVER_ERROR", -1);

    public static final Arg0 SCRAM_CLIENT_SERVER_SIGNATURE_INCORRECT = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_SERVER_SIGNATURE_INCORRECT", -1);

    public static final Arg0 SCRAM_CLIENT_SERVER_SIGNATURE_INTERNAL_ERROR = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_SERVER_SIGNATURE_INTERNAL_ERROR", -1);

    public static final Arg0 SCRAM_CLIENT_UNABLE_TO_GET_PASSWORD = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_UNABLE_TO_GET_PASSWORD", -1);

    public static final Arg0 SCRAM_CLIENT_UNABLE_TO_GET_USERNAME = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_UNABLE_TO_GET_USERNAME", -1);

    public static final Arg1<Object> SCRAM_CLIENT_UNEXPECTED_CHALLENGE = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "SCRAM_CLIENT_UNEXPECTED_CHALLENGE", -1);

    public static final Arg0 SCRAM_CLIENT_UNEXPECTED_INITIAL_CHALLENGE = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_CLIENT_UNEXPECTED_INITIAL_CHALLENGE", -1);

    /**
     * Arg2 descriptors take exactly two arguments of any type.
     */
    public static final Arg2<Object, Object> SCRAM_SERVER_AUTHORIZATION_DENIED = new Arg2<Object, Object>(
            SecurityMessages.class, RESOURCE, "SCRAM_SERVER_AUTHORIZATION_DENIED", -1);

    public static final Arg0 SCRAM_SERVER_BAD_CLIENT_FINAL_NONCE = new Arg0(SecurityMessages.class, RESOURCE,
            "SCRAM_SERVER_BAD_CLIENT_FINAL_NONCE", -1);

    /**
     * The three SCRAM_SERVER_INVALID_* descriptors each take one argument.
     */
    public static final Arg1<Object> SCRAM_SERVER_INVALID_CLIENT_PROOF = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "SCRAM_SERVER_INVALID_CLIENT_PROOF", -1);

    public static final Arg1<Object> SCRAM_SERVER_INVALID_SERVER_KEY = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "SCRAM_SERVER_INVALID_SERVER_KEY", -1);

    public static final Arg1<Object> SCRAM_SERVER_INVALID_STORED_KEY = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "SCRAM_SERVER_INVALID_STORED_KEY", -1);

    /**
     * Shares its two-argument shape with SCRAM_SERVER_AUTHORIZATION_DENIED but has a distinct key.
     */
    public static final Arg2<Object, Object> SCRAM_SERVER_UNABLE_TO_GET_AUTHORIZATION = new Arg2<Object, Object>(
            SecurityMessages.class, RESOURCE, "SCRAM_SERVER_UNABLE_TO_GET_AUTHORIZATION", -1);

    public static final Arg1<Object> SCRAM_SERVER_UNABLE_TO_GET_SCRAM_CREDENTIALS = new Arg1<Object>(
            SecurityMessages.class, RESOURCE, "SCRAM_SERVER_UNABLE_TO_GET_SCRAM_CREDENTIALS", -1);

    public static final Arg1<Object> SCRAM_SERVER_UNEXPECTED_RESPONSE = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "SCRAM_SERVER_UNEXPECTED_RESPONSE", -1);

    public static final Arg1<Object> SCRAM_SERVER_UNKNOWN_USER = new Arg1<Object>(SecurityMessages.class, RESOURCE,
            "SCRAM_SERVER_UNKNOWN_USER", -1);

    /**
     * New descriptors follow the same pattern: this class, RESOURCE, a key equal to the field
     * name, the same trailing value, and an ArgN type whose N is the argument count.
     */
    public static final Arg1<Object> UNABLE_TO_DECODE_SCRAM_CREDENTIAL = new Arg1<Object>(SecurityMessages.class,
            RESOURCE, "UNABLE_TO_DECODE_SCRAM_CREDENTIAL", -1);
}
