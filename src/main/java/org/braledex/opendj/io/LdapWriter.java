/*
 * Encodes LDAP messages as nested ASN.1 elements through the wrapped Asn1Writer and flushes the
 * writer after each message. writeLdapMessage opens the outer sequence and writes the message ID.
 * It then lets writeProtocolOp choose an encoder from the tag byte the message reports, and
 * appends the controls last. writeProtocolOp casts the operation to the class its tag case expects
 * and hands nested parts to the bind, search, filter, entry, attribute and result helpers. On the
 * normal path each start call is closed by a matching end call, so the writer's nesting stays
 * balanced. writeOptional leaves absent values out instead of writing empty elements.
 */
package org.braledex.opendj.io;

import java.io.IOException;
import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.CompareRequest;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.IntermediateResponse;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultReference;

/** Writes LDAP messages (RFC 4511) with an ASN.1 writer; the PDU written is the one the message's tag names. */
public final class LdapWriter {
    /**
     * Shared by every method, and each call writes at the writer's current nesting level, so the
     * order of calls below is the order of the encoded bytes.
     */
    private final Asn1Writer writer;
    /**
     * Only compared against 3 in writeLdapMessage; any version below 3 drops all controls.
     */
    private final int ldapVersion;

    /**
     * The writer is held as given, so this object and its creator share it, and writes made
     * elsewhere between calls would land inside these messages.
     */
    LdapWriter(final Asn1Writer writer, final int ldapVersion) {
        this.writer = writer;
        this.ldapVersion = ldapVersion;
    }

    /** Writes the message, with its controls unless the LDAP version is below 3, and flushes the ASN.1 writer. */
    public void writeLdapMessage(final LdapMessage message) throws IOException {
        final ProtocolOp op = message.getProtocolOp();
        writer.writeStartSequence();
        writer.writeInteger(message.getMessageId());
        // The operation must come after the message ID and before the controls; the tag byte, not
        // the Java class of op, picks the encoder.
        writeProtocolOp(message.getProtocolOpType(), op);
        // The operation must be either a Request or a Response; any other type fails this cast
        // with a ClassCastException.
        final List<Control> controls = op instanceof Request ? ((Request) op).getControls()
                : ((Response) op).getControls();
        // An empty list writes no controls element at all, and peers below version 3 get none even
        // when controls are set.
        if (ldapVersion >= 3 && !controls.isEmpty()) {
            writer.writeStartSequence((byte) 0xA0);
            for (final Control control : controls) {
                writer.writeStartSequence().writeOctetString(control.getOid());
                // Criticality is written only when true, so a non-critical control holds just its
                // OID and optional value.
                if (control.isCritical()) {
                    writer.writeBoolean(true);
                }
                // A null value leaves the element out; a non-null empty value is still written.
                if (control.getValue() != null) {
                    writer.writeOctetString(control.getValue());
                }
                writer.writeEndSequence();
            }
            writer.writeEndSequence();
        }
        writer.writeEndSequence();
        // Flushing here sends each message out in full before the method returns.
        writer.flush();
    }

    /**
     * Each case casts op to the class that tag expects, so a mismatched tag and class ends in a
     * ClassCastException. An unknown tag throws IOException after the outer sequence and message
     * ID have already been written.
     */
    private void writeProtocolOp(final byte tag, final ProtocolOp op) throws IOException {
        switch (tag) {
        // This tag carries no content: only a null element with that tag is written.
        case 0x42:
            writer.writeNull(tag);
            break;
        case 0x4A:
            // The name is a bare octet string carrying the operation tag itself, not wrapped in a
            // sequence.
            writer.writeOctetString(tag, ((DeleteRequest) op).getName().toString());
            break;
        case 0x50:
            // The request ID becomes an integer element that carries the operation tag itself.
            writer.writeInteger(tag, ((AbandonRequest) op).getRequestId());
            break;
        case 0x60:
            writeBindRequest((BindRequest) op);
            break;
        case 0x63:
            writeSearchRequest((SearchRequest) op);
            break;
        case 0x64:
            // Here the operation is itself the Entry, while case 0x68 unwraps it from the
            // AddRequest; both share writeEntry with their own tag.
            writeEntry(tag, (Entry) op);
            break;
        case 0x66:
            final ModifyRequest modify = (ModifyRequest) op;
            // Opens the operation sequence and, after the name, the inner modifications sequence;
            // the double end call below closes both.
            writer.writeStartSequence(tag).writeOctetString(modify.getName().toString()).writeStartSequence();
            for (final Modification modification : modify.getModifications()) {
                // Each modification is a sequence of its type as an enumerated value followed by
                // the attribute and its values.
                writer.writeStartSequence().writeEnumerated(modification.getModificationType().intValue());
                writeAttribute(modification.getAttribute());
                writer.writeEndSequence();
            }
            writer.writeEndSequence().writeEndSequence();
            break;
        case 0x68:
            writeEntry(tag, ((AddRequest) op).getEntry());
            break;
        case 0x6C:
            final ModifyDnRequest modifyDn = (ModifyDnRequest) op;
            writer.writeStartSequence(tag).writeOctetString(modifyDn.getName().toString())
                  .writeOctetString(modifyDn.getNewRdn()).writeBoolean(modifyDn.isDeleteOldRdn());
            // The new superior is optional: null writes nothing, and otherwise it is written under
            // a context tag.
            if (modifyDn.getNewSuperior() != null) {
                writer.writeOctetString((byte) 0x80, modifyDn.getNewSuperior().toString());
            }
            writer.writeEndSequence();
            break;
        case 0x6E:
            final CompareRequest compare = (CompareRequest) op;
            // The attribute description and assertion value sit in an inner sequence after the
            // entry name.
            writer.writeStartSequence(tag).writeOctetString(compare.getName().toString()).writeStartSequence()
                  .writeOctetString(compare.getAttributeDescription()).writeOctetString(compare.getAssertionValue())
                  .writeEndSequence().writeEndSequence();
            break;
        case 0x73:
            writer.writeStartSequence(tag);
            // An empty URI list still writes an empty tagged sequence.
            for (final String uri : ((SearchResultReference) op).getUris()) {
                writer.writeOctetString(uri);
            }
            writer.writeEndSequence();
            break;
        case 0x77:
            final ExtendedRequest extended = (ExtendedRequest) op;
            // The OID is always written, while the value goes through writeOptional and is left
            // out when null.
            writer.writeStartSequence(tag).writeOctetString((byte) 0x80, extended.getOid());
            writeOptional((byte) 0x81, extended.getValue());
            writer.writeEndSequence();
            break;
        case 0x79:
            final IntermediateResponse intermediate = (IntermediateResponse) op;
            writer.writeStartSequence(tag);
            // Both fields are optional here, so a response with neither is an empty tagged
            // sequence.
            writeOptional((byte) 0x80, intermediate.getOid());
            writeOptional((byte) 0x81, intermediate.getValue());
            writer.writeEndSequence();
            break;
        case 0x61:
        case 0x65:
        case 0x67:
        case 0x69:
        case 0x6B:
        case 0x6D:
        case 0x6F:
        case 0x78:
            // All these tags share one layout; writeResult adds extra fields only for BindResult
            // and ExtendedResult.
            writeResult(tag, (Result) op);
            break;
        default:
            // Example: tag 0x05 yields the message "Unknown protocol op type 0x05".
            throw new IOException(String.format("Unknown protocol op type 0x%02X", tag));
        }
    }

    /**
     * A ByteString is written as its bytes and any other object as its toString text, each under
     * the given tag; null writes nothing, which is how optional fields are omitted.
     */
    private void writeOptional(final byte tag, final Object value) throws IOException {
        if (value instanceof ByteString) {
            writer.writeOctetString(tag, (ByteString) value);
        } else if (value != null) {
            writer.writeOctetString(tag, value.toString());
        }
    }

    private void writeBindRequest(final BindRequest bind) throws IOException {
        // The version comes first, then the bind name as text.
        writer.writeStartSequence((byte) 0x60).writeInteger(bind.getVersion()).writeOctetString(bind.getName().toString());
        final byte[] value = bind.getAuthenticationValue();
        // SASL binds nest the mechanism and optional credentials in a sequence carrying the
        // authentication type as its tag, while simple binds write the value directly under that
        // tag.
        if (bind.isSaslBindRequest()) {
            writer.writeStartSequence(bind.getAuthenticationType()).writeOctetString(bind.getSaslMechanism());
            if (value != null) {
                writer.writeOctetString(value);
            }
            writer.writeEndSequence();
        } else {
            // A null simple value becomes an empty octet string, so this element is always
            // present.
            writer.writeOctetString(bind.getAuthenticationType(), value != null ? value : new byte[0]);
        }
        writer.writeEndSequence();
    }

    private void writeSearchRequest(final SearchRequest search) throws IOException {
        writer.writeStartSequence((byte) 0x63).writeOctetString(search.getName().toString())
              .writeEnumerated(search.getScope().intValue()).writeEnumerated(search.getDereferenceAliasesPolicy())
              .writeInteger(search.getSizeLimit()).writeInteger(search.getTimeLimit())
              .writeBoolean(search.isTypesOnly());
        // The filter goes after the types-only flag and before the attribute list.
        writeFilter(search.getFilter());
        writer.writeStartSequence();
        // An empty attribute list still writes an empty sequence.
        for (final String attribute : search.getAttributes()) {
            writer.writeOctetString(attribute);
        }
        writer.writeEndSequence().writeEndSequence();
    }

    /**
     * Recurses for AND, OR and NOT, so the nesting depth of the output follows the filter tree.
     */
    private void writeFilter(final Filter filter) throws IOException {
        // The context tag numbers of RFC 4511 follow the order of Filter.Type.
        final byte tag = (byte) (0xA0 | filter.getType().ordinal());
        switch (filter.getType()) {
        case AND:
        case OR:
        // NOT uses the same loop as AND and OR, writing one element per sub-filter.
        case NOT:
            writer.writeStartSequence(tag);
            for (final Filter subFilter : filter.getSubFilters()) {
                writeFilter(subFilter);
            }
            writer.writeEndSequence();
            break;
        case PRESENT:
            // A present filter is a single primitive element holding only the attribute
            // description, so a fixed tag replaces the computed one.
            writer.writeOctetString((byte) 0x87, filter.getAttributeDescription());
            break;
        case SUBSTRINGS:
            writer.writeStartSequence(tag).writeOctetString(filter.getAttributeDescription()).writeStartSequence();
            // The initial and final parts are optional and appear at most once each; the middle
            // parts are written in list order between them.
            writeOptional((byte) 0x80, filter.getSubInitial());
            for (final ByteString any : filter.getSubAny()) {
                writer.writeOctetString((byte) 0x81, any);
            }
            writeOptional((byte) 0x82, filter.getSubFinal());
            writer.writeEndSequence().writeEndSequence();
            break;
        case EXTENSIBLE:
            writer.writeStartSequence(tag);
            // The matching rule and attribute description are each optional, while the assertion
            // value is always written.
            writeOptional((byte) 0x81, filter.getMatchingRule());
            writeOptional((byte) 0x82, filter.getAttributeDescription());
            writer.writeOctetString((byte) 0x83, filter.getAssertionValue());
            // The dnAttributes flag is written only when true.
            if (filter.getDnAttributes()) {
                writer.writeBoolean((byte) 0x84, true);
            }
            writer.writeEndSequence();
            break;
        default:
            // The remaining types share one layout: an attribute description and an assertion
            // value inside a sequence with the computed tag.
            writer.writeStartSequence(tag).writeOctetString(filter.getAttributeDescription())
                  .writeOctetString(filter.getAssertionValue()).writeEndSequence();
        }
    }

    /**
     * Attributes are written in the order the entry returns them, inside one sequence after the
     * entry name.
     */
    private void writeEntry(final byte tag, final Entry entry) throws IOException {
        writer.writeStartSequence(tag).writeOctetString(entry.getName().toString()).writeStartSequence();
        for (final Attribute attribute : entry.getAttributes()) {
            writeAttribute(attribute);
        }
        writer.writeEndSequence().writeEndSequence();
    }

    private void writeAttribute(final Attribute attribute) throws IOException {
        // The values go in a set rather than a sequence; an attribute with no values still writes
        // an empty set.
        writer.writeStartSequence().writeOctetString(attribute.getName()).writeStartSet();
        for (final ByteString value : attribute.getValues()) {
            writer.writeOctetString(value);
        }
        writer.writeEndSet().writeEndSequence();
    }

    private void writeResult(final byte tag, final Result result) throws IOException {
        // The result code, matched DN and diagnostic message are always written, in that order.
        writer.writeStartSequence(tag).writeEnumerated(result.getResultCode().intValue())
              .writeOctetString(result.getMatchedDn()).writeOctetString(result.getDiagnosticMessage());
        // Referrals are written only when there is at least one URI.
        if (!result.getReferralUris().isEmpty()) {
            writer.writeStartSequence((byte) 0xA3);
            for (final String uri : result.getReferralUris()) {
                writer.writeOctetString(uri);
            }
            writer.writeEndSequence();
        }
        // Only the bind and extended results add trailing optional fields; other results end after
        // the referrals.
        if (result instanceof BindResult) {
            writeOptional((byte) 0x87, ((BindResult) result).getServerSaslCredentials());
        } else if (result instanceof ExtendedResult) {
            writeOptional((byte) 0x8A, ((ExtendedResult) result).getOid());
            writeOptional((byte) 0x8B, ((ExtendedResult) result).getValue());
        }
        writer.writeEndSequence();
    }
}
