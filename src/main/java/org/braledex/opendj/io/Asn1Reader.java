package org.braledex.opendj.io;

import java.io.IOException;

import org.braledex.opendj.ldap.ByteString;

/**
 * Reads ASN.1 elements with BER definite lengths. Readers do not check tags: callers dispatch on
 * {@link #peekType()}. Malformed data, or an element longer than the reader's maximum, gives an
 * {@link org.braledex.opendj.ldap.DecodeException}.
 */
public interface Asn1Reader {

    /**
     * Tells whether a whole next element can be read from the bytes that the input reports as
     * available, never reading past them. Header bytes taken by a call that answered
     * {@code false} are remembered for the next call.
     *
     * @return {@code true} if the whole next element can be read without blocking.
     * @throws IOException
     *             If the header is malformed or announces a length above the maximum.
     */
    boolean elementAvailable() throws IOException;

    /**
     * Tells whether another element follows: inside a sequence or set, before its end; at the top
     * level, when the input has bytes available.
     *
     * @return {@code true} if another element follows.
     * @throws IOException
     *             If the input cannot be read.
     */
    boolean hasNextElement() throws IOException;

    /**
     * Returns the tag of the next element, reading it if needed.
     *
     * @return The tag of the next element.
     * @throws IOException
     *             If the input cannot be read.
     */
    byte peekType() throws IOException;

    /**
     * Returns the length of the next element's value, reading its header if needed.
     *
     * @return The length of the next element's value.
     * @throws IOException
     *             If the header is malformed or announces a length above the maximum.
     */
    int peekLength() throws IOException;

    /**
     * Reads a boolean.
     *
     * @return The value.
     * @throws IOException
     *             If the element is malformed or cannot be read.
     */
    boolean readBoolean() throws IOException;

    /**
     * Reads an integer of up to 8 bytes.
     *
     * @return The value.
     * @throws IOException
     *             If the element is malformed or cannot be read.
     */
    long readInteger() throws IOException;

    /**
     * Reads an enumerated value.
     *
     * @return The value.
     * @throws IOException
     *             If the element is malformed or cannot be read.
     */
    int readEnumerated() throws IOException;

    /**
     * Reads a null.
     *
     * @throws IOException
     *             If the element is malformed or cannot be read.
     */
    void readNull() throws IOException;

    /**
     * Reads an octet string.
     *
     * @return The bytes.
     * @throws IOException
     *             If the element cannot be read.
     */
    ByteString readOctetString() throws IOException;

    /**
     * Reads an octet string as UTF-8.
     *
     * @return The decoded string.
     * @throws IOException
     *             If the element cannot be read.
     */
    String readOctetStringAsString() throws IOException;

    /**
     * Starts reading the elements of a sequence (or of any constructed element).
     *
     * @throws IOException
     *             If the header is malformed or cannot be read.
     */
    void readStartSequence() throws IOException;

    /**
     * Ends reading the current sequence, skipping its unread elements.
     *
     * @throws IOException
     *             If the input cannot be read.
     */
    void readEndSequence() throws IOException;

    /**
     * Starts reading the elements of a set.
     *
     * @throws IOException
     *             If the header is malformed or cannot be read.
     */
    void readStartSet() throws IOException;

    /**
     * Ends reading the current set, skipping its unread elements.
     *
     * @throws IOException
     *             If the input cannot be read.
     */
    void readEndSet() throws IOException;

    /**
     * Skips the next element.
     *
     * @throws IOException
     *             If the element cannot be read.
     */
    void skipElement() throws IOException;
}
