package org.braledex.opendj.ldap.messages;

import org.braledex.util.Reject;

/**
 * An LDAP message: a message ID, the tag of its protocol operation (the RFC 4511 application tag,
 * e.g. 0x60 bind request, 0x65 search result done) and the operation itself.
 */
public final class LdapMessage {
    private final int messageId;
    private final byte protocolOpType;
    private final ProtocolOp protocolOp;

    private LdapMessage(final int messageId, final byte protocolOpType, final ProtocolOp protocolOp) {
        Reject.ifNull(protocolOp);
        this.messageId = messageId;
        this.protocolOpType = protocolOpType;
        this.protocolOp = protocolOp;
    }

    /** Returns a message with this ID, tag and operation. */
    public static LdapMessage newLdapMessage(final int messageId, final byte protocolOpType,
            final ProtocolOp protocolOp) {
        return new LdapMessage(messageId, protocolOpType, protocolOp);
    }

    /** Returns a message for this request. */
    public static LdapMessage newRequestMessage(final int messageId, final Request request) {
        return new LdapMessage(messageId, requestTag(request.getType()), request);
    }

    /**
     * Returns a message for a response whose kind fixes the tag (bind, compare, extended result,
     * search entry or reference, intermediate response).
     *
     * @throws IllegalArgumentException for a plain {@link Result}, whose tag depends on the request
     */
    public static LdapMessage newResponseMessage(final int messageId, final Response response) {
        final byte tag = responseTag(response);
        if (tag == 0) {
            throw new IllegalArgumentException("The tag of a " + response.getClass().getSimpleName()
                    + " depends on the request");
        }
        return new LdapMessage(messageId, tag, response);
    }

    /**
     * Returns a message answering this request message: same ID; for a plain {@link Result} the tag
     * is the one of the request's result (search → 0x65, bind → 0x61, extended → 0x78...), and a
     * plain result answering a bind, compare or extended request becomes a result of that kind.
     */
    public LdapMessage newResponseMessage(final Response response) {
        final byte responseTag = responseTag(response);
        if (responseTag != 0) {
            return new LdapMessage(messageId, responseTag, response);
        }
        Reject.unless(protocolOp instanceof Request, "Not a request message");
        final Request.RequestType type = ((Request) protocolOp).getType();
        Reject.ifTrue(type == Request.RequestType.ABANDON || type == Request.RequestType.UNBIND,
                      "An " + type + " request has no response");
        // Request and result tags differ by one, except search (0x63 -> 0x65) and delete (0x4A -> 0x6B).
        final byte tag = type == Request.RequestType.SEARCH ? 0x65
                : type == Request.RequestType.DELETE ? 0x6B : (byte) (requestTag(type) + 1);
        return new LdapMessage(messageId, tag, Responses.asResultOf(type, (Result) response));
    }

    private static byte requestTag(final Request.RequestType type) {
        switch (type) {
        case ABANDON:
            return 0x50;
        case ADD:
            return 0x68;
        case BIND:
            return 0x60;
        case COMPARE:
            return 0x6E;
        case DELETE:
            return 0x4A;
        case EXTENDED:
            return 0x77;
        case MODIFY:
            return 0x66;
        case MODIFY_DN:
            return 0x6C;
        case SEARCH:
            return 0x63;
        default:
            return 0x42;
        }
    }

    private static byte responseTag(final Response response) {
        if (response instanceof BindResult) {
            return 0x61;
        } else if (response instanceof CompareResult) {
            return 0x6F;
        } else if (response instanceof ExtendedResult) {
            return 0x78;
        } else if (response instanceof SearchResultEntry) {
            return 0x64;
        } else if (response instanceof SearchResultReference) {
            return 0x73;
        } else if (response instanceof IntermediateResponse) {
            return 0x79;
        }
        return 0;
    }

    /** Returns the message ID. */
    public int getMessageId() {
        return messageId;
    }

    /** Returns the tag of the protocol operation. */
    public byte getProtocolOpType() {
        return protocolOpType;
    }

    /** Returns the protocol operation. */
    public ProtocolOp getProtocolOp() {
        return protocolOp;
    }

    @Override
    public String toString() {
        return "LdapMessage(id=" + messageId + String.format(", type=0x%02X, ", protocolOpType)
                + protocolOp.getClass().getSimpleName() + ")";
    }
}
