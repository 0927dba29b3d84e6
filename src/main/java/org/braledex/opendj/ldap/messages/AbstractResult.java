/*
 * Holds the fields every LDAP result shares, on top of the controls and copy logic of the message
 * base classes. Setters return the concrete type through self(), so calls chain. copy() gives each
 * copy its own referral list, and copyFrom pulls another result's fields and controls into this
 * one.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.ResultCode;
import org.braledex.util.Reject;

/**
 * The fields of every result.
 *
 * @param <R> the concrete type, returned by the setters
 */
public abstract class AbstractResult<R extends Result> extends AbstractResponse<R> implements Result {
    private final ResultCode resultCode;
    private String matchedDn = "";
    private String diagnosticMessage = "";
    private Throwable cause;
    private List<String> referralUris = new ArrayList<>();

    AbstractResult(final ResultCode resultCode) {
        Reject.ifNull(resultCode);
        this.resultCode = resultCode;
    }

    @Override
    public ResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public boolean isSuccess() {
        // Besides SUCCESS, both compare outcomes and an unfinished SASL bind step count as
        // success; for example NO_SUCH_OBJECT gives false.
        switch (resultCode) {
        case SUCCESS:
        case COMPARE_FALSE:
        case COMPARE_TRUE:
        case SASL_BIND_IN_PROGRESS:
            return true;
        default:
            return false;
        }
    }

    @Override
    public String getMatchedDn() {
        return matchedDn;
    }

    @Override
    public R setMatchedDn(final String matchedDn) {
        // Null is stored as the empty string, so getMatchedDn never returns null.
        this.matchedDn = matchedDn != null ? matchedDn : "";
        return self();
    }

    @Override
    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    @Override
    public R setDiagnosticMessage(final CharSequence diagnosticMessage) {
        this.diagnosticMessage = diagnosticMessage != null ? diagnosticMessage.toString() : "";
        return self();
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public R setCause(final Throwable cause) {
        this.cause = cause;
        return self();
    }

    @Override
    public List<String> getReferralUris() {
        // Returns the live list, so a caller adding to it changes this result.
        return referralUris;
    }

    @Override
    public R addReferralUri(final String uri) {
        referralUris.add(uri);
        return self();
    }

    /** Copies the fields of a result into this one and returns this. */
    R copyFrom(final Result result) {
        // Referrals and controls are appended to those already held, not replaced; addControl
        // throws UnsupportedOperationException if this result is unmodifiable.
        setMatchedDn(result.getMatchedDn()).setDiagnosticMessage(result.getDiagnosticMessage());
        referralUris.addAll(result.getReferralUris());
        result.getControls().forEach(this::addControl);
        return setCause(result.getCause());
    }

    @Override
    R copy() {
        final R copy = super.copy();
        ((AbstractResult<?>) copy).referralUris = new ArrayList<>(referralUris);
        return copy;
    }

    @Override
    public String toString() {
        // A BindResult with NO_SUCH_OBJECT and message "x" prints "BindResult(NO_SUCH_OBJECT: x)";
        // an empty message drops the colon part.
        return getClass().getSimpleName() + "(" + resultCode + (diagnosticMessage.isEmpty() ? "" : ": " + diagnosticMessage)
                + ")";
    }
}
