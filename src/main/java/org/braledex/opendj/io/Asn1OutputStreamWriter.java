/*
 * Encodes ASN.1 elements in BER with definite lengths onto an output stream. Primitive elements
 * are written at once as a tag, a minimal length and their value. Constructed ones (sequences,
 * sets, explicit tags) cannot know their length in advance, so their content is buffered in a
 * stack of frames and written into the parent, or the stream, only when they are ended. Every
 * write goes through current(), which picks the innermost open frame or else the stream.
 * Distinguished names become nested sets of attribute-value sequences with each set's members
 * sorted, and instants become fixed-format UTC strings.
 */
package org.braledex.opendj.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

import org.braledex.opendj.ldap.ByteSequence;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.schema.Schema;

/** Writes ASN.1 elements to an output stream; see {@link Asn1Writer}. */
final class Asn1OutputStreamWriter implements Asn1Writer {
    private static final byte BOOLEAN = 0x01;
    private static final byte INTEGER = 0x02;
    private static final byte BIT_STRING = 0x03;
    private static final byte OCTET_STRING = 0x04;
    private static final byte NULL = 0x05;
    private static final byte OBJECT_IDENTIFIER = 0x06;
    private static final byte ENUMERATED = 0x0A;
    private static final byte UTF8_STRING = 0x0C;
    private static final byte PRINTABLE_STRING = 0x13;
    private static final byte IA5_STRING = 0x16;
    private static final byte UTC_TIME = 0x17;
    private static final byte GENERALIZED_TIME = 0x18;
    private static final byte SEQUENCE = 0x30;
    private static final byte SET = 0x31;
    private static final String COUNTRY_NAME_OID = "2.5.4.6";
    private static final String DOMAIN_COMPONENT_OID = "0.9.2342.19200300.100.1.25";
    private static final String EMAIL_ADDRESS_OID = "1.2.840.113549.1.9.1";
    /**
     * Dotted OIDs only: a first arc of 0 to 2 and at least two arcs, so arcs[1] always exists
     * after splitting.
     */
    private static final Pattern OID = Pattern.compile("[0-2](\\.[0-9]+)+");
    /**
     * Two-digit year as UTCTime uses; formatting in UTC makes the trailing Z correct.
     */
    private static final DateTimeFormatter UTC_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter GENERALIZED_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    /** A constructed element being written: its tag and its content so far. */
    private static final class Frame {
        private byte type;
        private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private final OutputStream out;
    /** Frames are kept for reuse; the first {@code depth} ones are open. */
    private final List<Frame> frames = new ArrayList<>();
    /**
     * Number of open constructed elements; frames beyond it are idle buffers.
     */
    private int depth;

    Asn1OutputStreamWriter(final OutputStream out) {
        this.out = out;
    }

    @Override
    public Asn1Writer writeBoolean(final boolean value) throws IOException {
        return writeBoolean(BOOLEAN, value);
    }

    @Override
    public Asn1Writer writeBoolean(final byte type, final boolean value) throws IOException {
        // True is written as 0xFF, the form DER requires, and false as 0x00.
        return writeElement(type, new byte[] { value ? (byte) 0xFF : 0 });
    }

    @Override
    public Asn1Writer writeInteger(final int value) throws IOException {
        return writeInteger(INTEGER, value);
    }

    @Override
    public Asn1Writer writeInteger(final byte type, final long value) throws IOException {
        // toByteArray gives the minimal two's-complement form: 127 gives 7F, 128 gives 00 80 and
        // -1 gives FF.
        return writeElement(type, BigInteger.valueOf(value).toByteArray());
    }

    @Override
    public Asn1Writer writeBigInteger(final BigInteger value) throws IOException {
        return writeElement(INTEGER, value.toByteArray());
    }

    @Override
    public Asn1Writer writeEnumerated(final int value) throws IOException {
        return writeInteger(ENUMERATED, value);
    }

    @Override
    public Asn1Writer writeNull() throws IOException {
        return writeNull(NULL);
    }

    @Override
    public Asn1Writer writeNull(final byte type) throws IOException {
        return writeElement(type, new byte[0]);
    }

    @Override
    public Asn1Writer writeOctetString(final ByteSequence value) throws IOException {
        return writeOctetString(OCTET_STRING, value);
    }

    @Override
    public Asn1Writer writeOctetString(final byte type, final ByteSequence value) throws IOException {
        return writeElement(type, value.toByteArray());
    }

    @Override
    public Asn1Writer writeOctetString(final String value) throws IOException {
        return writeOctetString(OCTET_STRING, value);
    }

    @Override
    public Asn1Writer writeOctetString(final byte type, final String value) throws IOException {
        return writeElement(type, value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Asn1Writer writeOctetString(final byte[] value) throws IOException {
        return writeOctetString(OCTET_STRING, value);
    }

    @Override
    public Asn1Writer writeOctetString(final byte type, final byte[] value) throws IOException {
        return writeElement(type, value);
    }

    @Override
    public Asn1Writer writeStartSequence() throws IOException {
        return writeStartSequence(SEQUENCE);
    }

    @Override
    public Asn1Writer writeStartSequence(final byte type) {
        // A frame is created only the first time this depth is reached; after that the existing
        // one is reset and reused.
        if (frames.size() == depth) {
            frames.add(new Frame());
        }
        final Frame frame = frames.get(depth++);
        frame.type = type;
        frame.content.reset();
        return this;
    }

    @Override
    public Asn1Writer writeEndSequence() throws IOException {
        if (depth == 0) {
            throw new IllegalStateException("No sequence, set or explicit tag to end");
        }
        // After popping, current() is the parent frame or the stream, so the finished element
        // lands there with its length now known.
        final Frame frame = frames.get(--depth);
        final OutputStream output = current();
        writeHeader(output, frame.type, frame.content.size());
        frame.content.writeTo(output);
        return this;
    }

    @Override
    public Asn1Writer writeStartSet() throws IOException {
        return writeStartSequence(SET);
    }

    @Override
    public Asn1Writer writeEndSet() throws IOException {
        return writeEndSequence();
    }

    @Override
    public Asn1Writer writeStartExplicitTag(final byte type) throws IOException {
        return writeStartSequence(type);
    }

    @Override
    public Asn1Writer writeEndExplicitTag() throws IOException {
        return writeEndSequence();
    }

    @Override
    public Asn1Writer writeObjectIdentifier(final String oid) throws IOException {
        if (!OID.matcher(oid).matches()) {
            throw new IllegalArgumentException("Invalid OID: " + oid);
        }
        final String[] arcs = oid.split("\\.");
        final BigInteger first = new BigInteger(arcs[0]);
        final BigInteger second = new BigInteger(arcs[1]);
        // For first arcs 0 and 1 the second arc must be below 40, or first*40+second could not be
        // told apart; a first arc of 2 allows any second arc.
        if (first.intValue() < 2 && second.compareTo(BigInteger.valueOf(40)) >= 0) {
            throw new IllegalArgumentException("Invalid OID: " + oid);
        }
        final ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier: 1.2 gives 1*40+2 = 42, written 0x2A.
        writeBase128(value, first.multiply(BigInteger.valueOf(40)).add(second));
        for (int i = 2; i < arcs.length; i++) {
            writeBase128(value, new BigInteger(arcs[i]));
        }
        return writeElement(OBJECT_IDENTIFIER, value.toByteArray());
    }

    private static void writeBase128(final ByteArrayOutputStream output, final BigInteger arc) {
        // Seven bits per byte, rounded up, with at least one byte so that an arc of 0 is written
        // as 0x00.
        final int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            final int group = arc.shiftRight(7 * i).intValue() & 0x7F;
            // Every byte but the last carries the continuation bit: 840 has 10 bits, so its two
            // groups 6 and 72 become 86 48.
            output.write(i > 0 ? group | 0x80 : group);
        }
    }

    @Override
    public Asn1Writer writeBitString(final BitSet bits) throws IOException {
        final int length = bits.length();
        // One leading byte plus enough bytes for every bit up to the highest set one; an empty
        // BitSet gives just the leading 0.
        final byte[] value = new byte[1 + (length + 7) / 8];
        // The leading byte counts the unused trailing bits: bits {0,2} give length 3 and the value
        // 05 A0, bit 0 being the most significant bit of the first data byte.
        value[0] = (byte) (8 * (value.length - 1) - length);
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            value[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
        }
        return writeElement(BIT_STRING, value);
    }

    @Override
    public Asn1Writer writeBitString(final byte[] bytes) throws IOException {
        final byte[] value = new byte[1 + bytes.length];
        // The leading unused-bits byte stays 0, so every bit of the given bytes counts.
        System.arraycopy(bytes, 0, value, 1, bytes.length);
        return writeElement(BIT_STRING, value);
    }

    @Override
    public Asn1Writer writeName(final Dn dn) throws IOException {
        writeStartSequence();
        final List<Dn.Rdn> rdns = dn.getRdns();
        // RDNs are written from the last one in the list to the first.
        for (int i = rdns.size() - 1; i >= 0; i--) {
            // DER: the AVAs of a SET OF are sorted by their encodings.
            final List<byte[]> avas = new ArrayList<>();
            for (final Dn.Ava ava : rdns.get(i).getAvas()) {
                avas.add(encodeAva(ava));
            }
            // Unsigned comparison, so bytes of 0x80 and above sort after lower ones.
            avas.sort(Arrays::compareUnsigned);
            writeStartSet();
            for (final byte[] ava : avas) {
                // Each AVA is already a complete element and is copied as it is into the open set.
                writeAsn1Element(ava);
            }
            writeEndSet();
        }
        return writeEndSequence();
    }

    private static byte[] encodeAva(final Dn.Ava ava) throws IOException {
        final String type = ava.getAttributeType();
        // Attribute names are mapped to their OID through the core schema; an unknown name is
        // accepted only if it is itself a dotted OID, which is then used as is.
        String oid = Schema.getCoreSchema().getAttributeTypeOid(type);
        if (oid == null) {
            if (!OID.matcher(type).matches()) {
                throw new IllegalArgumentException("Unknown attribute type: " + type);
            }
            oid = type;
        }
        final byte tag;
        // Country names are written as PrintableString, domain components and email addresses as
        // IA5String, and all other values as UTF8String.
        if (oid.equals(COUNTRY_NAME_OID)) {
            tag = PRINTABLE_STRING;
        } else if (oid.equals(DOMAIN_COMPONENT_OID) || oid.equals(EMAIL_ADDRESS_OID)) {
            tag = IA5_STRING;
        } else {
            tag = UTF8_STRING;
        }
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // A separate writer into a byte buffer gives each AVA's whole encoding as bytes, which the
        // sort in writeName compares.
        new Asn1OutputStreamWriter(encoded).writeStartSequence()
                                           .writeObjectIdentifier(oid)
                                           .writeOctetString(tag, ava.getValue())
                                           .writeEndSequence();
        return encoded.toByteArray();
    }

    @Override
    public Asn1Writer writeUtcTime(final Instant time) throws IOException {
        return writeElement(UTC_TIME, UTC_TIME_FORMAT.format(time).getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public Asn1Writer writeGeneralizedTime(final Instant time) throws IOException {
        return writeElement(GENERALIZED_TIME,
                GENERALIZED_TIME_FORMAT.format(time).getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public Asn1Writer writeAsn1Element(final byte[] element) throws IOException {
        // The bytes are not checked, so the caller must pass one or more complete elements.
        current().write(element);
        return this;
    }

    @Override
    public Asn1Writer flush() throws IOException {
        out.flush();
        return this;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed even when flushing fails.
        try {
            flush();
        } finally {
            out.close();
        }
    }

    private OutputStream current() {
        // Top-level elements go straight to the stream; nested ones go to the innermost open
        // frame's buffer.
        return depth == 0 ? out : frames.get(depth - 1).content;
    }

    private Asn1Writer writeElement(final byte type, final byte[] value) throws IOException {
        final OutputStream output = current();
        writeHeader(output, type, value.length);
        output.write(value);
        return this;
    }

    private static void writeHeader(final OutputStream output, final byte type, final int length)
            throws IOException {
        output.write(type);
        // Short form for lengths up to 127; longer ones get 0x80 plus the count of length bytes,
        // then those bytes, most significant first.
        if (length < 0x80) {
            output.write(length);
        } else {
            // The length's bit length rounded up to whole bytes: 300 has 23 leading zeros, so
            // (39-23)/8 = 2 and the header after the tag is 82 01 2C.
            final int bytes = (39 - Integer.numberOfLeadingZeros(length)) / 8;
            output.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits, so each shift emits one byte of the
                // length.
                output.write(length >>> (8 * i));
            }
        }
    }
}
