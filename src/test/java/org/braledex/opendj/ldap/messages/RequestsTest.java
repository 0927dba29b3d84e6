/*
 * Checks the static helpers in Requests and LdapMessage without any network. The tests cover which
 * DN a request targets, how cancel and persistent-search requests are recognised, shallow copies
 * and read-only views, how a response message takes its tag from the request, and a CRAM-MD5 bind
 * driven step by step by the JDK SaslClient.
 */
package org.braledex.opendj.ldap.messages;

import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.braledex.opendj.ldap.controls.AffinityControl;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(5)
class RequestsTest {
    private static final Dn DN = Dn.valueOf("cn=a,dc=x");

    /**
     * Returns a fresh search on each call, so controls added in one check do not leak into
     * another.
     */
    private static SearchRequest search() {
        return newSearchRequest(DN, SearchScope.WHOLE_SUBTREE, Filter.valueOf("(cn=a)"), "cn");
    }

    @Test
    void dnOfRequestAndKindsOfRequest() {
        for (final Request r : List.of(newAddRequest(new Entry(DN)), newDeleteRequest(DN), newModifyRequest(DN),
                newModifyDnRequest(DN, "cn=b"), newCompareRequest(DN, "cn", "a"), search(),
                newSimpleBindRequest("cn=a,dc=x", new char[0]))) {
            // Each request that names an entry yields that DN; for the bind, the DN is parsed from
            // its string name.
            assertEquals(DN, dnOfRequest(r), r.getType().name());
        }
        // Requests that name no entry return null.
        List.of(newExtendedRequest("1.2", null), newAbandonRequest(1), newUnbindRequest()).forEach(r -> assertNull(dnOfRequest(r)));
        // The anonymous bind yields an empty DN rather than null.
        assertTrue(dnOfRequest(newAnonymousBindRequest()).isEmpty());

        // The cancel check keys on the extended request's OID; a neighbouring OID or another
        // request type does not count.
        assertTrue(isCancel(newExtendedRequest("1.3.6.1.1.8", null)));
        assertFalse(isCancel(newExtendedRequest("1.3.6.1.1.9", null)));
        assertFalse(isCancel(search()));
        final Control psearch = Control.newControl("2.16.840.1.113730.3.4.3", true, null);
        assertTrue(isPersistentSearch(search().addControl(psearch)));
        assertFalse(isPersistentSearch(search()));
        // The persistent-search control only counts on a search; the same control on a delete does
        // not.
        assertFalse(isPersistentSearch(newDeleteRequest(DN).addControl(psearch)));
    }

    @Test
    void shallowCopyDropsControlsAndAffinityControlIsDecoded() throws DecodeException {
        final Control other = Control.newControl("1.2", false, null);
        final SearchRequest original = search().addControl(AffinityControl.newControl(ByteString.valueOfUtf8("k"), false))
                                               .addControl(other);
        // The copy drops the control with the given OID and keeps the other, while the original
        // keeps both.
        final SearchRequest copy = (SearchRequest) shallowCopyOfRequest(original, AffinityControl.OID);
        assertEquals(List.of(other), copy.getControls());
        assertEquals(2, original.getControls().size());
        assertNull(copy.getControl(AffinityControl.DECODER));
        assertEquals("k", original.getControl(AffinityControl.DECODER).getAffinityValue().toString());
        copy.addAttribute("sn");
        // Adding an attribute to the copy leaves the original's list unchanged, so the list is not
        // shared.
        assertEquals(List.of("cn"), original.getAttributes());

        final Request wire = newDeleteRequest(DN).addControl(Control.newControl(AffinityControl.OID, true,
                ByteString.valueOfUtf8("v")));
        // A generic control carrying the affinity OID is decoded on demand by getControl, and its
        // value becomes the affinity key.
        assertEquals("v", wire.getControl(AffinityControl.DECODER).getAffinityValue().toString());
        // A control with no value cannot be decoded, so getControl throws DecodeException instead
        // of returning null.
        assertThrows(DecodeException.class, () -> newDeleteRequest(DN).addControl(
                Control.newControl(AffinityControl.OID, true, null)).getControl(AffinityControl.DECODER));
    }

    @Test
    void unmodifiableRequestsRefuseSetters() {
        final SearchRequest search = unmodifiableSearchRequest(search());
        final Control control = Control.newControl("1.2", false, null);
        for (final Runnable setter : List.<Runnable>of(() -> search.setFilter(Filter.alwaysTrue()),
                () -> search.addAttribute("sn"), () -> search.setSizeLimit(1), () -> search.addControl(control),
                () -> search.getAttributes().add("sn"), () -> search.getControls().add(control),
                () -> unmodifiableBindRequest(newAnonymousBindRequest()).addControl(control))) {
            // Setters and the lists returned by getters both refuse changes, and the read-only
            // bind wrapper refuses them too.
            assertThrows(UnsupportedOperationException.class, setter::run);
        }
        // copyOfBindRequest of a read-only bind gives an editable bind that accepts a control.
        assertEquals(1, copyOfBindRequest(unmodifiableBindRequest(newAnonymousBindRequest())).addControl(control)
                .getControls().size());
    }

    @Test
    void responseMessagesTakeTheirTagFromTheRequest() {
        final Map<Request, Integer> tags = Map.of(search(), 0x65, newDeleteRequest(DN), 0x6B, newModifyRequest(DN), 0x67,
                newAddRequest(new Entry(DN)), 0x69, newModifyDnRequest(DN, "cn=b"), 0x6D, newAnonymousBindRequest(), 0x61,
                newCompareRequest(DN, "cn", "a"), 0x6F, newExtendedRequest("1.2", null), 0x78);
        tags.forEach((request, tag) -> {
            // The response keeps the request's message id, 9 here, and its tag follows the request
            // kind even though the same BUSY Result is passed each time.
            final LdapMessage response = LdapMessage.newRequestMessage(9, request)
                    .newResponseMessage(Responses.newResult(BUSY).setDiagnosticMessage("later"));
            assertEquals(List.of(9, tag.byteValue(), BUSY, "later"), List.of(response.getMessageId(),
                    response.getProtocolOpType(), ((Result) response.getProtocolOp()).getResultCode(),
                    ((Result) response.getProtocolOp()).getDiagnosticMessage()));
        });
        final LdapMessage searchMessage = LdapMessage.newRequestMessage(3, search());
        // For a bind request, a plain Result is turned into a BindResult.
        assertTrue(LdapMessage.newRequestMessage(3, newAnonymousBindRequest()).newResponseMessage(
                Responses.newResult(SUCCESS)).getProtocolOp() instanceof BindResult);
        // An entry takes its own tag, 0x64, rather than the search's result tag.
        assertEquals(0x64, searchMessage.newResponseMessage(Responses.newSearchResultEntry(DN)).getProtocolOpType());
        // With message id 0 and no request, an extended result is accepted but a plain Result is
        // refused.
        assertEquals(0x78, LdapMessage.newResponseMessage(0, Responses.newGenericExtendedResult(UNAVAILABLE))
                .getProtocolOpType());
        assertThrows(IllegalArgumentException.class, () -> LdapMessage.newResponseMessage(0, Responses.newResult(SUCCESS)));
        // An abandon request has no response, so creating one throws.
        assertThrows(IllegalArgumentException.class, () -> LdapMessage.newRequestMessage(3, newAbandonRequest(1))
                .newResponseMessage(Responses.newResult(SUCCESS)));
    }

    @Test
    void saslBindRunsTheJdkCramMd5Client() throws Exception {
        // The handler relies on the CRAM-MD5 client asking for the name first and the password
        // second.
        final SaslClient client = Sasl.createSaslClient(new String[] { "CRAM-MD5" }, null, "ldap", "localhost", null,
                callbacks -> {
                    ((NameCallback) callbacks[0]).setName("user");
                    ((PasswordCallback) callbacks[1]).setPassword("secret".toCharArray());
                });
        final BindRequest first = newSaslBindRequest(client);
        assertEquals(List.of(true, "CRAM-MD5"), List.of(first.isSaslBindRequest(), first.getSaslMechanism()));
        // CRAM-MD5 has no initial response, so the first request carries no credentials.
        assertNull(first.getAuthenticationValue());
        final byte[] challenge = "<1.2@localhost>".getBytes(StandardCharsets.US_ASCII);
        final BindRequest second = first.evaluateSaslChallenge(challenge);
        // The expected reply is the user name, a space, and the lower-case hex HMAC-MD5 of the
        // challenge, keyed with the password.
        final Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.US_ASCII), "HmacMD5"));
        assertEquals("user " + HexFormat.of().formatHex(mac.doFinal(challenge)),
                new String(second.getAuthenticationValue(), StandardCharsets.US_ASCII));
        assertEquals(List.of(client, "CRAM-MD5"), List.of(second.getSaslClient(), second.getSaslMechanism()));
        // Once the exchange is complete there is no further request, so evaluating again returns
        // null.
        assertNull(second.evaluateSaslChallenge(new byte[0]));
        // CRAM-MD5 negotiates no protection layer.
        assertFalse(second.hasNegotiatedSaslQop());
    }
}
