/*
 * Tests the LDAP message codec by writing messages through the Asn1 and Ldap writers into bytes
 * and reading them back through the matching readers. Most checks go through roundTrip. It
 * attaches two controls and encodes at protocol version 3, then decodes. It compares the decoded
 * fields, and a re-encoding of the decoded message, with the original. Other tests pin exact byte
 * encodings and feed a shared ByteBuffer in small slices to act like a socket. They also check the
 * reader's size limit and its refusal to read a message in the wrong direction.
 */
package org.braledex.opendj.io;

import static org.braledex.opendj.ldap.ModificationType.*;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.braledex.opendj.ldap.messages.Requests.*;
import static org.braledex.opendj.ldap.messages.Responses.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.braledex.opendj.ldap.*;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Five seconds per test, so a reader stuck waiting for bytes fails instead of hanging the build.
 */
@Timeout(5)
class LdapCodecTest {
    /**
     * One filter that nests and, or and not and uses each comparison kind, a presence test, a
     * substring with an escaped character and two extensible matches; tests compare
     * Filter.toString() with this text, so it must be written exactly as the filter prints it.
     */
    private static final String FILTER = "(&(a=1)(|(b>=2)(!(c<=3)))(d~=4)(e=*)(f=x*y\\2a*z)(g:dn:1.2.3:=v)(:4.5:=w))";

    /**
     * The version picks the writer's protocol version; version 2 is used below to show that
     * controls are left out of the bytes.
     */
    private static byte[] encode(final LdapMessage m, final int version) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Ldap.getWriter(Asn1.getWriter(out), version).writeLdapMessage(m);
        return out.toByteArray();
    }

    /**
     * max becomes the ASN.1 reader's size limit; 0 is passed wherever whole messages of any size
     * must decode, and half a message length where a refusal is expected.
     */
    private static LdapReader reader(final InputStream in, final int max) {
        return Ldap.getReader(Asn1.getReader(in, max), new DecodeOptions());
    }

    /**
     * Decodes exactly one message: the asserts fail the test if the bytes hold no complete message
     * or leave another behind. request picks the read method, and each one rejects operations of
     * the other direction.
     */
    private static LdapMessage decode(final byte[] bytes, final boolean request) throws IOException {
        final LdapReader r = reader(new ByteArrayInputStream(bytes), 0);
        assertTrue(r.hasMessageAvailable());
        final LdapMessage m = request ? r.readLdapRequestMessage() : r.readLdapResponseMessage();
        assertFalse(r.hasMessageAvailable());
        return m;
    }

    private static List<Control> controls(final LdapMessage m) {
        // Controls belong to the protocol op, not the message, so the op is cast to Request or
        // Response before its list is returned.
        return m.getProtocolOp() instanceof Request ? ((Request) m.getProtocolOp()).getControls()
                : ((Response) m.getProtocolOp()).getControls();
    }

    /** Adds controls, encodes, decodes; checks id, tag, controls, and that the decoded message encodes to the same bytes. */
    @SuppressWarnings("unchecked")
    private static <T extends ProtocolOp> T roundTrip(final LdapMessage m, final boolean request) throws IOException {
        // One critical control with a value and one non-critical control with no value, so both
        // the flag and an absent value are carried and checked; the list must be mutable, since
        // this adds to the caller's message.
        controls(m).addAll(List.of(Control.newControl("1.2.3.4", true, ByteString.valueOfUtf8("cv")),
                Control.newControl("1.2.3.5", false, null)));
        // Version 3, because version 2 drops controls and the checks below would fail.
        final byte[] bytes = encode(m, 3);
        final LdapMessage d = decode(bytes, request);
        // Message id and op tag are compared first for a short failure message before the byte
        // comparison.
        assertEquals(List.of(m.getMessageId(), m.getProtocolOpType()), List.of(d.getMessageId(), d.getProtocolOpType()));
        // The decoded message must re-encode to the same bytes, which catches any field the
        // decoder loses or defaults; m.toString() labels a failure.
        assertArrayEquals(bytes, encode(d, 3), m.toString());
        final List<Control> c = controls(d);
        assertEquals(List.of(2, true, "cv", false), List.of(c.size(), c.get(0).isCritical(), c.get(0).getValue()
                .toString(), c.get(1).isCritical()));
        assertNull(c.get(1).getValue());
        // The unchecked cast lets callers assign to the concrete op type; a wrong type shows up as
        // ClassCastException at the caller's assignment.
        return (T) d.getProtocolOp();
    }

    private static <T extends ProtocolOp> T roundTrip(final Request r) throws IOException {
        return roundTrip(LdapMessage.newRequestMessage(42, r), true);
    }

    private static <T extends ProtocolOp> T roundTrip(final int tag, final Response r) throws IOException {
        // Responses take an explicit tag because one Result class serves several response kinds;
        // id 300 is above 127, so it needs two bytes as an encoded integer, unlike the requests'
        // 42.
        return roundTrip(LdapMessage.newLdapMessage(300, (byte) tag, r), false);
    }

    @Test
    void everyRequestSurvivesTheRoundTrip() throws IOException {
        final BindRequest simple = roundTrip(newSimpleBindRequest("cn=a", "pw".toCharArray()));
        assertEquals("pw", new String(simple.getAuthenticationValue()));
        // An empty name, an explicitly given authentication tag and a two-byte credential that
        // starts with a zero byte, which must come back as raw bytes.
        final BindRequest sasl = roundTrip(newBindRequest(3, Dn.emptyDn(), (byte) 0xA3, "PLAIN", new byte[] { 0, 1 }));
        assertEquals("PLAIN", sasl.getSaslMechanism());
        assertArrayEquals(new byte[] { 0, 1 }, sasl.getAuthenticationValue());
        // Size limit, time limit, types-only, alias policy, scope and attribute list are all set,
        // so a field the codec skips fails the comparison below.
        final SearchRequest search = roundTrip(newSearchRequest(Dn.valueOf("dc=x"), SearchScope.SUBORDINATES,
                Filter.valueOf(FILTER), "cn", "sn").setSizeLimit(10).setTimeLimit(5).setTypesOnly(true)
                .setDereferenceAliasesPolicy(3));
        assertEquals(FILTER, search.getFilter().toString());
        assertEquals(List.of(10, 5, true, 3, SearchScope.SUBORDINATES, List.of("cn", "sn")), List.of(search.getSizeLimit(),
                search.getTimeLimit(), search.isTypesOnly(), search.getDereferenceAliasesPolicy(), search.getScope(),
                search.getAttributes()));
        final AddRequest add = roundTrip(newAddRequest(new Entry("cn=a,dc=x").addAttribute("cn", "a")
                .addAttribute("objectClass", "top", "person")));
        // The attribute is added as objectClass and read as objectclass, so lookup ignores case;
        // comparing the printed lists also checks that top stays before person.
        assertEquals(List.of("top", "person").toString(), add.getEntry().getAttribute("objectclass").getValues().toString());
        assertEquals(Dn.valueOf("cn=a"), ((DeleteRequest) roundTrip(newDeleteRequest("cn=a"))).getName());
        // DELETE carries no values and INCREMENT a number, covering the empty and numeric cases;
        // index 2 is the INCREMENT.
        final ModifyRequest modify = roundTrip(newModifyRequest("cn=a,dc=x").addModification(REPLACE, "sn", "b")
                .addModification(DELETE, "mail").addModification(INCREMENT, "n", 1));
        assertEquals(INCREMENT, modify.getModifications().get(2).getModificationType());
        final ModifyDnRequest modDn = roundTrip(newModifyDnRequest("cn=a,dc=x", "cn=b").setDeleteOldRdn(true)
                .setNewSuperior(Dn.valueOf("ou=p,dc=x")));
        assertEquals(List.of(true, Dn.valueOf("ou=p,dc=x")), List.of(modDn.isDeleteOldRdn(), modDn.getNewSuperior()));
        assertEquals("b", ((CompareRequest) roundTrip(newCompareRequest("cn=a", "sn", "b"))).getAssertionValue()
                .toString());
        final ExtendedRequest ext = roundTrip(newExtendedRequest("1.2.3", ByteString.valueOfUtf8("v")));
        assertEquals(List.of("1.2.3", "v"), List.of(ext.getOid(), ext.getValue().toString()));
        // A StartTLS request with a null value must still decode and keep its OID.
        assertEquals(StartTlsExtendedRequest.OID, ((ExtendedRequest) roundTrip(newStartTlsExtendedRequest(null))).getOid());
        assertEquals(7, ((AbandonRequest) roundTrip(newAbandonRequest(7))).getRequestId());
        // An unbind carries no fields, so only its type is checked.
        assertTrue(roundTrip(newUnbindRequest()) instanceof UnbindRequest);
    }

    @Test
    void everyResponseSurvivesTheRoundTripAndLdapV2WritesNoControls() throws IOException {
        // Each tag in this list is paired with a plain Result, so the same referral result must
        // survive under all of them; two URIs check that order is kept.
        for (final int tag : new int[] { 0x65, 0x67, 0x69, 0x6B, 0x6D }) {
            final Result r = roundTrip(tag, newResult(REFERRAL).setMatchedDn("dc=x").setDiagnosticMessage("see")
                    .addReferralUri("ldap://h/dc=x").addReferralUri("ldap://i/dc=x"));
            assertEquals(List.of(REFERRAL, "dc=x", "see", List.of("ldap://h/dc=x", "ldap://i/dc=x")),
                    List.of(r.getResultCode(), r.getMatchedDn(), r.getDiagnosticMessage(), r.getReferralUris()));
        }
        // SASL_BIND_IN_PROGRESS with server credentials covers the field only a bind result has.
        final BindResult bind = roundTrip(0x61, newBindResult(SASL_BIND_IN_PROGRESS)
                .setServerSaslCredentials(ByteString.valueOfUtf8("challenge")));
        assertEquals("challenge", bind.getServerSaslCredentials().toString());
        assertEquals(COMPARE_TRUE, ((CompareResult) roundTrip(0x6F, newCompareResult(COMPARE_TRUE))).getResultCode());
        final ExtendedResult ext = roundTrip(0x78, newGenericExtendedResult(SUCCESS).setOid("1.2")
                .setValue(ByteString.valueOfUtf8("v")));
        assertEquals(List.of("1.2", "v"), List.of(ext.getOid(), ext.getValue().toString()));
        assertEquals(StartTlsExtendedRequest.OID,
                ((ExtendedResult) roundTrip(0x78, newStartTlsExtendedResult(SUCCESS, null))).getOid());
        // An attribute added with no values must come back present with an empty list, and looking
        // up CN finds cn regardless of case.
        final SearchResultEntry entry = roundTrip(0x64, newSearchResultEntry("cn=a,dc=x")
                .addAttribute("cn", "a", "b").addAttribute("empty"));
        assertEquals(2, entry.getAttribute("CN").getValues().size());
        assertTrue(entry.getAttribute("empty").getValues().isEmpty());
        assertEquals(List.of("ldap://a"), ((SearchResultReference) roundTrip(0x73, newSearchResultReference("ldap://a")))
                .getUris());
        assertEquals("1.5", ((IntermediateResponse) roundTrip(0x79, newIntermediateResponse("1.5", null))).getOid());
        // The same message decodes with no controls when written as version 2 and with its one
        // control as version 3.
        final LdapMessage m = LdapMessage.newRequestMessage(1, newDeleteRequest("cn=a")
                .addControl(Control.newControl("1.2", true, null)));
        assertTrue(controls(decode(encode(m, 2), true)).isEmpty());
        assertEquals(1, controls(decode(encode(m, 3), true)).size());
    }

    @Test
    void simpleBindAndSearchMatchRfc4511Encoding() throws IOException {
        // Expected encodings as fixed hex; any change in tags, lengths or field order in the
        // writer breaks these.
        assertEquals("3012020101600d0201030404636e3d6180027077",
                HexFormat.of().formatHex(encode(LdapMessage.newRequestMessage(1,
                        newSimpleBindRequest("cn=a", "pw".toCharArray())), 3)));
        assertEquals("30290201026324040464633d780a01010a0100020100020100010100a3070402636e04016130040402636e",
                HexFormat.of().formatHex(encode(LdapMessage.newRequestMessage(2, newSearchRequest("dc=x",
                        SearchScope.SINGLE_LEVEL, "(cn=a)", "cn")), 3)));
    }

    /** Compacted and refilled between reads, as LdapRxSocket does. */
    private static final ByteBuffer BUFFER = ByteBuffer.allocate(4096);

    /**
     * BUFFER is static and kept flipped for reading between feeds, so the stream sees exactly the
     * bytes fed so far; reading past them throws BufferUnderflowException instead of blocking.
     */
    private static InputStream bufferStream() {
        // clear then flip sets position and limit to 0: an empty buffer in read mode, with nothing
        // left from an earlier test.
        BUFFER.clear().flip();
        return new InputStream() {
            @Override
            public int read() {
                return Byte.toUnsignedInt(BUFFER.get());
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                // Returns len without checking what remains, so it relies on callers asking only
                // for bytes already fed.
                BUFFER.get(b, off, len);
                return len;
            }

            @Override
            public int available() {
                return BUFFER.remaining();
            }
        };
    }

    private static void feed(final byte[] bytes, final int from, final int to) {
        // compact moves unread bytes to the front and switches to write mode, put appends
        // bytes[from, to), and flip returns to read mode; the 4096 bytes must hold the unread
        // bytes plus the slice.
        BUFFER.compact().put(bytes, from, to - from).flip();
    }

    private static byte[] search(final int id) throws IOException {
        // A search with the long filter and a control, so three-byte slices split it at many tag,
        // length and value boundaries.
        return encode(LdapMessage.newRequestMessage(id, newSearchRequest("dc=example,dc=com",
                SearchScope.WHOLE_SUBTREE, FILTER, "cn").addControl(Control.newControl("1.2", false, null))), 3);
    }

    @Test
    void readsMessagesArrivingInPiecesOrTogether() throws IOException {
        final LdapReader r = reader(bufferStream(), 0);
        final byte[] first = search(1);
        for (int i = 0; i < first.length; i += 3) {
            // The reader must report no message before each slice, including just before the last
            // one.
            assertFalse(r.hasMessageAvailable(), "at " + i);
            feed(first, i, Math.min(first.length, i + 3));
        }
        assertTrue(r.hasMessageAvailable());
        assertEquals(FILTER, ((SearchRequest) r.readLdapRequestMessage().getProtocolOp()).getFilter().toString());
        assertFalse(r.hasMessageAvailable());

        // search(2) and search(3) are as long as search(1) because ids 1, 2 and 3 each encode in
        // one byte, so the copy fills the second half exactly.
        final byte[] two = Arrays.copyOf(search(2), first.length * 2);
        System.arraycopy(search(3), 0, two, first.length, first.length);
        feed(two, 0, two.length);
        assertEquals(2, r.readLdapRequestMessage().getMessageId());
        // The second message must still be there, so reading the first may not consume bytes past
        // its end.
        assertTrue(r.hasMessageAvailable());
        assertEquals(3, r.readLdapRequestMessage().getMessageId());
        assertFalse(r.hasMessageAvailable());
    }

    @Test
    void refusesTooLongMessagesAndResponsesReadAsRequests() throws IOException {
        final byte[] message = search(1);
        // A limit of half the message length is smaller than its declared length; the error may
        // come from hasMessageAvailable or from the read, so both run inside the lambda.
        final LdapReader small = reader(bufferStream(), message.length / 2);
        feed(message, 0, message.length);
        assertThrows(DecodeException.class, () -> {
            small.hasMessageAvailable();
            small.readLdapRequestMessage();
        });
        // A success response built from a delete request message, which keeps its id.
        final byte[] done = encode(LdapMessage.newRequestMessage(1, newDeleteRequest("cn=a"))
                .newResponseMessage(newResult(SUCCESS)), 3);
        assertEquals(LdapMessage.class, decode(done, false).getClass());
        // Reading a response as a request, or a request as a response, must fail with
        // DecodeException.
        assertThrows(DecodeException.class, () -> reader(new ByteArrayInputStream(done), 0).readLdapRequestMessage());
        assertThrows(DecodeException.class, () -> reader(new ByteArrayInputStream(message), 0).readLdapResponseMessage());
    }
}
