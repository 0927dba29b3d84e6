package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.ResultCode;

/** The final response to a request (LDAPResult of RFC 4511). */
public interface Result extends Response {
    /** Returns the result code. */
    ResultCode getResultCode();

    /** Returns {@code true} for SUCCESS, COMPARE_FALSE, COMPARE_TRUE and SASL_BIND_IN_PROGRESS. */
    boolean isSuccess();

    /** Returns the matched DN (empty if none). */
    String getMatchedDn();

    /** Sets the matched DN. */
    Result setMatchedDn(String matchedDn);

    /** Returns the diagnostic message (empty if none). */
    String getDiagnosticMessage();

    /** Sets the diagnostic message. */
    Result setDiagnosticMessage(CharSequence diagnosticMessage);

    /** Returns the cause of a failure, which is never sent, or {@code null}. */
    Throwable getCause();

    /** Sets the cause of a failure, which is never sent. */
    Result setCause(Throwable cause);

    /** Returns the referral URIs (empty if none). */
    List<String> getReferralUris();

    /** Adds a referral URI. */
    Result addReferralUri(String uri);
}
