/*
 * Decodes LDAP messages from an ASN.1 BER reader into request or response objects. readMessage
 * reads the envelope (message ID, protocol op, optional controls) and hands the peeked op tag to
 * readRequest or readResponse, which consume that op's elements in RFC 4511 order; search filters
 * are decoded recursively by readFilter. Every method advances the one shared Asn1Reader, so each
 * readStart must be paired with its readEnd, and each helper leaves the reader just past the
 * element it decoded. IllegalArgumentException raised while building DNs, filters or values is
 * rethrown as DecodeException.
 */
package org.braledex.opendj.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.GenericExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/** Reads LDAP messages (RFC 4511) with an ASN.1 reader. */
public final class LdapReader {
    /**
     * The single cursor over the encoded bytes; because every helper moves it forward, the order
     * of calls in each method must follow the order of elements on the wire.
     */
    private final Asn1Reader reader;
    /**
     * Supplies the schema used to parse every DN in readDn.
     */
    private final DecodeOptions options;

    LdapReader(final Asn1Reader reader, final DecodeOptions options) {
        this.reader = reader;
        this.options = options;
    }

    /** Returns whether a whole message can be read from the bytes available now. */
    public boolean hasMessageAvailable() throws IOException {
        return reader.elementAvailable();
    }

    /**
     * Reads a request message, with its controls.
     *
     * @throws DecodeException if the message is malformed or is not a request
     */
    public LdapMessage readLdapRequestMessage() throws IOException {
        return readMessage(true);
    }

    /**
     * Reads a response message, with its controls.
     *
     * @throws DecodeException if the message is malformed or is not a response
     */
    public LdapMessage readLdapResponseMessage() throws IOException {
        return readMessage(false);
    }

    /**
     * The op tag is only peeked, so the chosen op reader still consumes the whole op element
     * itself; the same tag is passed on to newLdapMessage.
     */
    private LdapMessage readMessage(final boolean isRequest) throws IOException {
        reader.readStartSequence();
        final int messageId = (int) reader.readInteger();
        final byte tag = reader.peekType();
        try {
            final ProtocolOp op = isRequest ? readRequest(tag) : readResponse(tag);
            // Controls are the optional context tag [0] constructed (0xA0) after the op;
            // hasNextElement is checked first so an envelope without controls ends cleanly.
            if (reader.hasNextElement() && reader.peekType() == (byte) 0xA0) {
                reader.readStartSequence();
                while (reader.hasNextElement()) {
                    reader.readStartSequence();
                    final String oid = readString();
                    // Criticality and value are both optional: a control holding only its OID
                    // decodes as critical false with a null value.
                    final boolean critical = next(0x01) && reader.readBoolean();
                    final ByteString value = next(0x04) ? reader.readOctetString() : null;
                    reader.readEndSequence();
                    final Control control = Control.newControl(oid, critical, value);
                    if (isRequest) {
                        ((Request) op).addControl(control);
                    } else {
                        ((Response) op).addControl(control);
                    }
                }
                reader.readEndSequence();
            }
            reader.readEndSequence();
            return LdapMessage.newLdapMessage(messageId, tag, op);
        } catch (final IllegalArgumentException e) {
            // Invalid DN, filter or value.
            throw new DecodeException(e.getMessage(), e);
        }
    }

    /** Returns whether the current sequence has a next element of this type. */
    private boolean next(final int type) throws IOException {
        // Returns false at the end of the current sequence, so optional trailing elements can be
        // probed without reading past the end.
        return reader.hasNextElement() && reader.peekType() == (byte) type;
    }

    private String readString() throws IOException {
        return reader.readOctetStringAsString();
    }

    private Dn readDn() throws IOException {
        return Dn.valueOf(readString(), options.getSchema());
    }

    /**
     * Request tags are application class: 0x40 plus the op number for primitive ops (0x42 unbind =
     * 2, 0x4A delete = 10, 0x50 abandon = 16), and 0x60 plus the number for constructed ones (0x63
     * search = 3, 0x77 extended = 23).
     */
    private ProtocolOp readRequest(final byte tag) throws IOException {
        switch (tag) {
        case 0x42:
            reader.readNull();
            return Requests.newUnbindRequest();
        // A delete request's content is the DN itself, so it is read as a plain octet string with
        // no surrounding sequence.
        case 0x4A:
            return Requests.newDeleteRequest(readDn());
        case 0x50:
            return Requests.newAbandonRequest((int) reader.readInteger());
        case 0x60:
            reader.readStartSequence();
            final int version = (int) reader.readInteger();
            final Dn name = readDn();
            // The authentication choice is decided from the peeked tag before its element is read.
            final byte authenticationType = reader.peekType();
            String mechanism = null;
            byte[] value = null;
            if (authenticationType == BindRequest.AUTHENTICATION_TYPE_SASL) {
                reader.readStartSequence();
                mechanism = readString();
                // SASL credentials are optional; a bind that names only a mechanism gets null
                // credentials.
                value = reader.hasNextElement() ? reader.readOctetString().toByteArray() : null;
                reader.readEndSequence();
            } else if (authenticationType == BindRequest.AUTHENTICATION_TYPE_SIMPLE) {
                value = reader.readOctetString().toByteArray();
            } else {
                reader.skipElement(); // Unsupported type: left to the server to refuse.
            }
            reader.readEndSequence();
            return Requests.newBindRequest(version, name, authenticationType, mechanism, value);
        case 0x63:
            reader.readStartSequence();
            final Dn baseDn = readDn();
            // An unknown scope value makes valueOf return null, which is reported as a decode
            // error here.
            final SearchScope scope = SearchScope.valueOf(reader.readEnumerated());
            if (scope == null) {
                throw new DecodeException("Invalid search scope");
            }
            final int deref = reader.readEnumerated();
            final int sizeLimit = (int) reader.readInteger();
            final int timeLimit = (int) reader.readInteger();
            final boolean typesOnly = reader.readBoolean();
            // readFilter runs as an argument here, after typesOnly has been read, which matches
            // the wire order of the filter between typesOnly and the attribute list.
            final SearchRequest search = Requests.newSearchRequest(baseDn, scope, readFilter())
                    .setDereferenceAliasesPolicy(deref).setSizeLimit(sizeLimit).setTimeLimit(timeLimit)
                    .setTypesOnly(typesOnly);
            // The requested attribute list; an empty sequence adds no attributes.
            reader.readStartSequence();
            while (reader.hasNextElement()) {
                search.addAttribute(readString());
            }
            reader.readEndSequence();
            reader.readEndSequence();
            return search;
        case 0x66:
            reader.readStartSequence();
            final ModifyRequest modify = Requests.newModifyRequest(readDn());
            reader.readStartSequence();
            while (reader.hasNextElement()) {
                reader.readStartSequence();
                final ModificationType type = ModificationType.valueOf(reader.readEnumerated());
                if (type == null) {
                    throw new DecodeException("Invalid modification type");
                }
                reader.readStartSequence();
                // Java evaluates arguments left to right, so the attribute type is read before its
                // value set, as they appear in the PartialAttribute sequence.
                modify.addModification(type, readString(), readValues());
                reader.readEndSequence();
                reader.readEndSequence();
            }
            reader.readEndSequence();
            reader.readEndSequence();
            return modify;
        case 0x68:
            reader.readStartSequence();
            // An add request holds the entry DN followed by its attribute list.
            final Entry entry = new Entry(readDn());
            readAttributes(entry);
            reader.readEndSequence();
            return Requests.newAddRequest(entry);
        case 0x6C:
            reader.readStartSequence();
            // Arguments and the chained setter read entry DN, new RDN and deleteOldRdn in wire
            // order.
            final ModifyDnRequest modifyDn = Requests.newModifyDnRequest(readDn(), readString())
                                                     .setDeleteOldRdn(reader.readBoolean());
            // newSuperior is the optional context [0] primitive (0x80) element.
            if (next(0x80)) {
                modifyDn.setNewSuperior(readDn());
            }
            reader.readEndSequence();
            return modifyDn;
        case 0x6E:
            reader.readStartSequence();
            final Dn compared = readDn();
            reader.readStartSequence();
            // Reads the AttributeValueAssertion sequence: attribute description, then assertion
            // value.
            final Request compare = Requests.newCompareRequest(compared, readString(), reader.readOctetString());
            reader.readEndSequence();
            reader.readEndSequence();
            return compare;
        case 0x77:
            reader.readStartSequence();
            final String oid = readString();
            // The request name is read without checking its tag; the value, context [1] (0x81), is
            // optional.
            final Request extended = Requests.newExtendedRequest(oid, next(0x81) ? reader.readOctetString() : null);
            reader.readEndSequence();
            return extended;
        default:
            throw new DecodeException(String.format("Protocol op type 0x%02X is not a request", tag));
        }
    }

    /**
     * Every tag listed in the first group (bind 0x61, search done 0x65, modify 0x67, add 0x69,
     * delete 0x6B, modify DN 0x6D, compare 0x6F, extended 0x78) shares the LDAPResult layout; only
     * bind, compare and extended get a specialised result object.
     */
    private ProtocolOp readResponse(final byte tag) throws IOException {
        switch (tag) {
        case 0x61:
        case 0x65:
        case 0x67:
        case 0x69:
        case 0x6B:
        case 0x6D:
        case 0x6F:
        case 0x78:
            reader.readStartSequence();
            final ResultCode rc = ResultCode.valueOf(reader.readEnumerated());
            final Result result = tag == 0x61 ? Responses.newBindResult(rc)
                    : tag == 0x6F ? Responses.newCompareResult(rc)
                    : tag == 0x78 ? Responses.newGenericExtendedResult(rc) : Responses.newResult(rc);
            result.setMatchedDn(readString()).setDiagnosticMessage(readString());
            // Referrals are context [3] constructed (0xA3), a sequence of URI strings.
            if (next(0xA3)) {
                reader.readStartSequence();
                while (reader.hasNextElement()) {
                    result.addReferralUri(readString());
                }
                reader.readEndSequence();
            }
            // Optional trailers are checked in their wire order: bind credentials [7] (0x87), then
            // extended response name [10] (0x8A) before value [11] (0x8B).
            if (tag == 0x61 && next(0x87)) {
                ((BindResult) result).setServerSaslCredentials(reader.readOctetString());
            }
            if (tag == 0x78 && next(0x8A)) {
                ((GenericExtendedResult) result).setOid(readString());
            }
            if (tag == 0x78 && next(0x8B)) {
                ((GenericExtendedResult) result).setValue(reader.readOctetString());
            }
            reader.readEndSequence();
            return result;
        case 0x64:
            reader.readStartSequence();
            final SearchResultEntry entry = Responses.newSearchResultEntry(readDn());
            readAttributes(entry);
            reader.readEndSequence();
            return entry;
        // A search result reference (0x73) is a bare sequence of URIs; an empty one gives an empty
        // array.
        case 0x73:
            reader.readStartSequence();
            final List<String> uris = new ArrayList<>();
            while (reader.hasNextElement()) {
                uris.add(readString());
            }
            reader.readEndSequence();
            return Responses.newSearchResultReference(uris.toArray(new String[0]));
        // An intermediate response (0x79) has an optional name [0] and an optional value [1].
        case 0x79:
            reader.readStartSequence();
            final String oid = next(0x80) ? readString() : null;
            final Response intermediate = Responses.newIntermediateResponse(oid, next(0x81) ? reader.readOctetString() : null);
            reader.readEndSequence();
            return intermediate;
        default:
            throw new DecodeException(String.format("Protocol op type 0x%02X is not a response", tag));
        }
    }

    /**
     * Reads a SET OF octet strings into an array of ByteString; an empty set gives an empty array.
     */
    private Object[] readValues() throws IOException {
        final List<ByteString> values = new ArrayList<>();
        reader.readStartSet();
        while (reader.hasNextElement()) {
            values.add(reader.readOctetString());
        }
        reader.readEndSet();
        return values.toArray();
    }

    /**
     * Reads a sequence of (type, value set) sequences into the entry, shared by add requests and
     * search result entries.
     */
    private void readAttributes(final Entry entry) throws IOException {
        reader.readStartSequence();
        while (reader.hasNextElement()) {
            reader.readStartSequence();
            entry.addAttribute(readString(), readValues());
            reader.readEndSequence();
        }
        reader.readEndSequence();
    }

    private Filter readFilter() throws IOException {
        final byte tag = reader.peekType();
        final Filter.Type[] types = Filter.Type.values();
        final int number = tag & 0x1F;
        // The low five bits give the filter number and pick types[number], so each Filter.Type
        // ordinal is taken as its context tag number. Number 7 (present) must be context primitive
        // 0x80, all others context constructed 0xA0: 0x87 passes, 0xA3 gives types[3], while 0x83
        // is rejected.
        if (number >= types.length || (tag & 0xE0) != (number == 7 ? 0x80 : 0xA0)) {
            throw new DecodeException(String.format("Invalid filter type 0x%02X", tag));
        }
        final Filter.Type type = types[number];
        if (type == Filter.Type.PRESENT) {
            // A present filter's content is the attribute description itself, read without
            // entering a sequence.
            return Filter.present(readString());
        }
        // Every other filter is entered as a sequence and closed by the readEndSequence after the
        // switch.
        reader.readStartSequence();
        final Filter filter;
        switch (type) {
        case AND:
        case OR:
        case NOT:
            // Sub-filters are read recursively until the element ends; AND or OR with none gives
            // an empty array, while NOT must end up with exactly one.
            final List<Filter> subFilters = new ArrayList<>();
            while (reader.hasNextElement()) {
                subFilters.add(readFilter());
            }
            final Filter[] array = subFilters.toArray(new Filter[0]);
            if (type == Filter.Type.NOT && array.length != 1) {
                throw new DecodeException("A NOT filter needs one sub-filter");
            }
            filter = type == Filter.Type.AND ? Filter.and(array) : type == Filter.Type.OR ? Filter.or(array)
                    : Filter.not(array[0]);
            break;
        case SUBSTRINGS:
            final String attribute = readString();
            ByteString initial = null;
            ByteString fin = null;
            final List<ByteString> any = new ArrayList<>();
            reader.readStartSequence();
            while (reader.hasNextElement()) {
                // The substring kind comes from the peeked tag: 0x80 initial, 0x81 any (kept in
                // order), any other tag is taken as final; a repeated initial overwrites the
                // earlier one.
                final byte substringType = reader.peekType();
                final ByteString value = reader.readOctetString();
                if (substringType == (byte) 0x80) {
                    initial = value;
                } else if (substringType == (byte) 0x81) {
                    any.add(value);
                } else {
                    fin = value;
                }
            }
            reader.readEndSequence();
            filter = Filter.substrings(attribute, initial, any, fin);
            break;
        case EXTENSIBLE:
            // Matching rule [1] and type [2] are optional, the match value is read without a tag
            // check, and dnAttributes [4] defaults to false.
            final String rule = next(0x81) ? readString() : null;
            final String description = next(0x82) ? readString() : null;
            final ByteString value = reader.readOctetString();
            filter = Filter.extensible(rule, description, value, next(0x84) && reader.readBoolean());
            break;
        default:
            // The remaining types share the AttributeValueAssertion layout; any type reaching this
            // branch that is not equality, greater-or-equal or less-or-equal is built as
            // approximate.
            final String attr = readString();
            final ByteString assertion = reader.readOctetString();
            filter = type == Filter.Type.EQUALITY ? Filter.equality(attr, assertion)
                    : type == Filter.Type.GREATER_OR_EQUAL ? Filter.greaterOrEqual(attr, assertion)
                    : type == Filter.Type.LESS_OR_EQUAL ? Filter.lessOrEqual(attr, assertion)
                    : Filter.approximate(attr, assertion);
        }
        reader.readEndSequence();
        return filter;
    }
}
