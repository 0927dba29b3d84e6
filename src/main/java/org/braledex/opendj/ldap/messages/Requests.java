package org.braledex.opendj.ldap.messages;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Reject;

/** Factories of requests and helpers working on any request. */
public final class Requests {
    /** The OID of the cancel extended operation (RFC 3909). */
    public static final String CANCEL_OID = "1.3.6.1.1.8";
    /** The OID of the persistent search control. */
    public static final String PERSISTENT_SEARCH_OID = "2.16.840.1.113730.3.4.3";

    private Requests() {
    }

    /** Returns a simple bind request with this name and password (UTF-8 encoded). */
    public static BindRequest newSimpleBindRequest(final String name, final char[] password) {
        final ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        return newBindRequest(3, Dn.valueOf(name), BindRequest.AUTHENTICATION_TYPE_SIMPLE, null,
                              Arrays.copyOf(bytes.array(), bytes.limit()));
    }

    /** Returns an anonymous bind request: a simple bind with an empty name and password. */
    public static BindRequest newAnonymousBindRequest() {
        return newBindRequest(3, Dn.emptyDn(), BindRequest.AUTHENTICATION_TYPE_SIMPLE, null, new byte[0]);
    }

    /**
     * Returns a SASL bind request run by this client, with its initial response if it has one.
     *
     * @throws IllegalArgumentException if the client fails to compute its initial response
     */
    public static BindRequest newSaslBindRequest(final SaslClient saslClient) {
        try {
            final byte[] initialResponse =
                    saslClient.hasInitialResponse() ? saslClient.evaluateChallenge(new byte[0]) : null;
            return new BindRequest(3, Dn.emptyDn(), BindRequest.AUTHENTICATION_TYPE_SASL,
                                   saslClient.getMechanismName(), initialResponse, saslClient);
        } catch (final SaslException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Returns a bind request of any form, as decoded from the wire (no SASL client). */
    public static BindRequest newBindRequest(final int version, final Dn name, final byte authenticationType,
            final String saslMechanism, final byte[] authenticationValue) {
        return new BindRequest(version, name, authenticationType, saslMechanism, authenticationValue, null);
    }

    /** Returns a search request; the filter is parsed with {@link Filter#valueOf(String)}. */
    public static SearchRequest newSearchRequest(final String baseDn, final SearchScope scope, final String filter,
            final String... attributes) {
        return newSearchRequest(Dn.valueOf(baseDn), scope, Filter.valueOf(filter), attributes);
    }

    /** Returns a search request with the filter {@code (objectClass=*)}. */
    public static SearchRequest newSearchRequest(final String baseDn, final SearchScope scope) {
        return newSearchRequest(Dn.valueOf(baseDn), scope);
    }

    /** Returns a search request with the filter {@code (objectClass=*)}. */
    public static SearchRequest newSearchRequest(final Dn baseDn, final SearchScope scope) {
        return newSearchRequest(baseDn, scope, Filter.present("objectClass"));
    }

    /** Returns a search request. */
    public static SearchRequest newSearchRequest(final Dn baseDn, final SearchScope scope, final Filter filter,
            final String... attributes) {
        return new SearchRequest(baseDn, scope, filter).addAttribute(attributes);
    }

    /** Returns a request adding this entry. */
    public static AddRequest newAddRequest(final Entry entry) {
        Reject.ifNull(entry);
        return new AddRequest(entry);
    }

    /** Returns a request deleting this entry. */
    public static DeleteRequest newDeleteRequest(final String name) {
        return newDeleteRequest(Dn.valueOf(name));
    }

    /** Returns a request deleting this entry. */
    public static DeleteRequest newDeleteRequest(final Dn name) {
        Reject.ifNull(name);
        return new DeleteRequest(name);
    }

    /** Returns a request modifying this entry; add modifications to it. */
    public static ModifyRequest newModifyRequest(final String name) {
        return newModifyRequest(Dn.valueOf(name));
    }

    /** Returns a request modifying this entry; add modifications to it. */
    public static ModifyRequest newModifyRequest(final Dn name) {
        Reject.ifNull(name);
        return new ModifyRequest(name);
    }

    /** Returns a request renaming this entry. */
    public static ModifyDnRequest newModifyDnRequest(final String name, final String newRdn) {
        return newModifyDnRequest(Dn.valueOf(name), newRdn);
    }

    /** Returns a request renaming this entry. */
    public static ModifyDnRequest newModifyDnRequest(final Dn name, final String newRdn) {
        Reject.ifNull(name, newRdn);
        return new ModifyDnRequest(name, newRdn);
    }

    /** Returns a compare request; the value is converted with {@link ByteString#valueOfObject(Object)}. */
    public static CompareRequest newCompareRequest(final String name, final String attributeDescription,
            final Object assertionValue) {
        return newCompareRequest(Dn.valueOf(name), attributeDescription, assertionValue);
    }

    /** Returns a compare request; the value is converted with {@link ByteString#valueOfObject(Object)}. */
    public static CompareRequest newCompareRequest(final Dn name, final String attributeDescription,
            final Object assertionValue) {
        Reject.ifNull(name, attributeDescription, assertionValue);
        return new CompareRequest(name, attributeDescription, ByteString.valueOfObject(assertionValue));
    }

    /** Returns an extended request; the value may be null. */
    public static ExtendedRequest newExtendedRequest(final String oid, final ByteString value) {
        Reject.ifNull(oid);
        return new ExtendedRequest(oid, value);
    }

    /** Returns a StartTLS request; the SSL options are used for the client's TLS layer. */
    public static StartTlsExtendedRequest newStartTlsExtendedRequest(final SslOptions sslOptions) {
        return new StartTlsExtendedRequest(sslOptions);
    }

    /** Returns a request abandoning the request with this message ID. */
    public static AbandonRequest newAbandonRequest(final int requestId) {
        return new AbandonRequest(requestId);
    }

    /** Returns an unbind request. */
    public static UnbindRequest newUnbindRequest() {
        return new UnbindRequest();
    }

    /** Returns a modifiable copy of the bind request. */
    public static BindRequest copyOfBindRequest(final BindRequest request) {
        return request.copy();
    }

    /** Returns an unmodifiable copy of the bind request: adding controls throws UnsupportedOperationException. */
    public static BindRequest unmodifiableBindRequest(final BindRequest request) {
        return request.unmodifiableCopy();
    }

    /** Returns an unmodifiable copy of the search request: its setters throw UnsupportedOperationException. */
    public static SearchRequest unmodifiableSearchRequest(final SearchRequest request) {
        return request.unmodifiableCopy();
    }

    /** Returns a modifiable shallow copy of the request without the controls having one of these OIDs. */
    public static Request shallowCopyOfRequest(final Request request, final String... controlOidsToDrop) {
        final Request copy = (Request) ((AbstractMessage<?>) request).copy();
        final List<String> oids = Arrays.asList(controlOidsToDrop);
        copy.getControls().removeIf(control -> oids.contains(control.getOid()));
        return copy;
    }

    /**
     * Returns the DN a request targets: the entry of an add, delete, modify, modify DN or compare,
     * the base of a search, the name of a bind; {@code null} for the others.
     */
    public static Dn dnOfRequest(final Request request) {
        switch (request.getType()) {
        case ADD:
            return ((AddRequest) request).getName();
        case BIND:
            return ((BindRequest) request).getName();
        case COMPARE:
            return ((CompareRequest) request).getName();
        case DELETE:
            return ((DeleteRequest) request).getName();
        case MODIFY:
            return ((ModifyRequest) request).getName();
        case MODIFY_DN:
            return ((ModifyDnRequest) request).getName();
        case SEARCH:
            return ((SearchRequest) request).getName();
        default:
            return null;
        }
    }

    /** Returns whether the request is a cancel extended request. */
    public static boolean isCancel(final Request request) {
        return request instanceof ExtendedRequest && CANCEL_OID.equals(((ExtendedRequest) request).getOid());
    }

    /** Returns whether the request is a search carrying the persistent search control. */
    public static boolean isPersistentSearch(final Request request) {
        if (request.getType() != Request.RequestType.SEARCH) {
            return false;
        }
        for (final Control control : request.getControls()) {
            if (PERSISTENT_SEARCH_OID.equals(control.getOid())) {
                return true;
            }
        }
        return false;
    }
}
