package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.security.SslOptions;

/** Factories of responses. */
public final class Responses {
    private Responses() {
    }

    /** Returns a result of no specific kind (search done, modify, add, delete, modify DN). */
    public static Result newResult(final ResultCode resultCode) {
        return new GenericResult(resultCode);
    }

    /** Returns a bind result. */
    public static BindResult newBindResult(final ResultCode resultCode) {
        return new BindResult(resultCode);
    }

    /** Returns a compare result. */
    public static CompareResult newCompareResult(final ResultCode resultCode) {
        return new CompareResult(resultCode);
    }

    /** Returns an extended result; set its OID and value. */
    public static GenericExtendedResult newGenericExtendedResult(final ResultCode resultCode) {
        return new GenericExtendedResult(resultCode);
    }

    /** Returns a StartTLS result; on success the server installs a TLS layer with these SSL options. */
    public static StartTlsExtendedResult newStartTlsExtendedResult(final ResultCode resultCode,
            final SslOptions sslOptions) {
        return new StartTlsExtendedResult(resultCode, sslOptions);
    }

    /** Returns a search result entry; add attributes to it. */
    public static SearchResultEntry newSearchResultEntry(final String name) {
        return newSearchResultEntry(Dn.valueOf(name));
    }

    /** Returns a search result entry; add attributes to it. */
    public static SearchResultEntry newSearchResultEntry(final Dn name) {
        return new SearchResultEntry(name);
    }

    /** Returns a search result reference. */
    public static SearchResultReference newSearchResultReference(final String... uris) {
        return new SearchResultReference(List.of(uris));
    }

    /** Returns an intermediate response; the OID and the value may be null. */
    public static IntermediateResponse newIntermediateResponse(final String oid, final ByteString value) {
        return new IntermediateResponse(oid, value);
    }

    /** Returns the result as the result type of this request type: a plain result becomes a bind, compare or extended result. */
    static Result asResultOf(final Request.RequestType requestType, final Result result) {
        if (!(result instanceof GenericResult)) {
            return result;
        }
        switch (requestType) {
        case BIND:
            return newBindResult(result.getResultCode()).copyFrom(result);
        case COMPARE:
            return newCompareResult(result.getResultCode()).copyFrom(result);
        case EXTENDED:
            return newGenericExtendedResult(result.getResultCode()).copyFrom(result);
        default:
            return result;
        }
    }
}
