package org.braledex.opendj.io;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.BitSet;

import org.braledex.opendj.ldap.ByteSequence;
import org.braledex.opendj.ldap.Dn;

/**
 * Writes ASN.1 elements with BER/DER definite lengths. The elements of a sequence, set or explicit
 * tag are held until it ends; each element at the top level is written to the output at once.
 */
public interface Asn1Writer extends Closeable {

    /**
     * Writes a boolean (universal tag 0x01).
     *
     * @param value
     *            The value.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeBoolean(boolean value) throws IOException;

    /**
     * Writes a boolean with the given tag.
     *
     * @param type
     *            The tag.
     * @param value
     *            The value.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeBoolean(byte type, boolean value) throws IOException;

    /**
     * Writes an integer (universal tag 0x02).
     *
     * @param value
     *            The value.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeInteger(int value) throws IOException;

    /**
     * Writes an integer with the given tag.
     *
     * @param type
     *            The tag.
     * @param value
     *            The value.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeInteger(byte type, long value) throws IOException;

    /**
     * Writes an integer of any size (universal tag 0x02).
     *
     * @param value
     *            The value.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeBigInteger(BigInteger value) throws IOException;

    /**
     * Writes an enumerated value (universal tag 0x0A).
     *
     * @param value
     *            The value.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeEnumerated(int value) throws IOException;

    /**
     * Writes a null (universal tag 0x05).
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeNull() throws IOException;

    /**
     * Writes a null with the given tag.
     *
     * @param type
     *            The tag.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeNull(byte type) throws IOException;

    /**
     * Writes an octet string (universal tag 0x04).
     *
     * @param value
     *            The bytes.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeOctetString(ByteSequence value) throws IOException;

    /**
     * Writes an octet string with the given tag.
     *
     * @param type
     *            The tag.
     * @param value
     *            The bytes.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeOctetString(byte type, ByteSequence value) throws IOException;

    /**
     * Writes the UTF-8 encoding of a string as an octet string (universal tag 0x04).
     *
     * @param value
     *            The string.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeOctetString(String value) throws IOException;

    /**
     * Writes the UTF-8 encoding of a string as an octet string with the given tag.
     *
     * @param type
     *            The tag.
     * @param value
     *            The string.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeOctetString(byte type, String value) throws IOException;

    /**
     * Writes an octet string (universal tag 0x04).
     *
     * @param value
     *            The bytes.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeOctetString(byte[] value) throws IOException;

    /**
     * Writes an octet string with the given tag.
     *
     * @param type
     *            The tag.
     * @param value
     *            The bytes.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeOctetString(byte type, byte[] value) throws IOException;

    /**
     * Starts a sequence (universal tag 0x30).
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeStartSequence() throws IOException;

    /**
     * Starts a sequence with the given (constructed) tag.
     *
     * @param type
     *            The tag.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeStartSequence(byte type) throws IOException;

    /**
     * Ends the current sequence.
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeEndSequence() throws IOException;

    /**
     * Starts a set (universal tag 0x31).
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeStartSet() throws IOException;

    /**
     * Ends the current set.
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeEndSet() throws IOException;

    /**
     * Starts an explicitly tagged element.
     *
     * @param type
     *            The (constructed) tag.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeStartExplicitTag(byte type) throws IOException;

    /**
     * Ends the current explicitly tagged element.
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeEndExplicitTag() throws IOException;

    /**
     * Writes an object identifier (universal tag 0x06).
     *
     * @param oid
     *            The dotted form of the OID, for example {@code 2.5.4.3}.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     * @throws IllegalArgumentException
     *             If the OID is not valid.
     */
    Asn1Writer writeObjectIdentifier(String oid) throws IOException;

    /**
     * Writes a DER named bit list (universal tag 0x03): bit {@code i} of the set is bit {@code i}
     * of the string, trailing zero bits are dropped.
     *
     * @param bits
     *            The bits.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeBitString(BitSet bits) throws IOException;

    /**
     * Writes a bit string of whole bytes (universal tag 0x03).
     *
     * @param bytes
     *            The bytes.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeBitString(byte[] bytes) throws IOException;

    /**
     * Writes a DN as an X.501 Name: a sequence of RDNs in reverse string order, each a set of
     * attribute type OID and value (UTF8String; PrintableString for c; IA5String for dc and
     * emailAddress). The OIDs come from the core schema.
     *
     * @param dn
     *            The DN.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     * @throws IllegalArgumentException
     *             If an attribute type of the DN is not known to the core schema.
     */
    Asn1Writer writeName(Dn dn) throws IOException;

    /**
     * Writes a UTCTime ({@code YYMMDDHHMMSSZ}, universal tag 0x17).
     *
     * @param time
     *            The time.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeUtcTime(Instant time) throws IOException;

    /**
     * Writes a GeneralizedTime ({@code YYYYMMDDHHMMSSZ}, universal tag 0x18).
     *
     * @param time
     *            The time.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeGeneralizedTime(Instant time) throws IOException;

    /**
     * Writes a whole encoded element as it is.
     *
     * @param element
     *            The encoded element.
     * @return This writer.
     * @throws IOException
     *             If the output cannot be written.
     */
    Asn1Writer writeAsn1Element(byte[] element) throws IOException;

    /**
     * Flushes the output.
     *
     * @return This writer.
     * @throws IOException
     *             If the output cannot be flushed.
     */
    Asn1Writer flush() throws IOException;

    /**
     * Flushes and closes the output.
     *
     * @throws IOException
     *             If the output cannot be closed.
     */
    @Override
    void close() throws IOException;
}
