package org.braledex.opendj.ldap;

/**
 * A read-only sequence of bytes. Implementations compare and hash by content, so that any two
 * sequences holding the same bytes are equal.
 */
public interface ByteSequence {

    /**
     * Returns the number of bytes in this sequence.
     *
     * @return The number of bytes in this sequence.
     */
    int length();

    /**
     * Returns the byte at the given index.
     *
     * @param index
     *            The index of the byte, from 0 to {@code length() - 1}.
     * @return The byte at the given index.
     * @throws IndexOutOfBoundsException
     *             If the index is out of range.
     */
    byte byteAt(int index);

    /**
     * Returns a copy of the bytes of this sequence.
     *
     * @return A new array holding the bytes of this sequence.
     */
    byte[] toByteArray();

    /**
     * Returns an immutable {@link ByteString} holding the bytes of this sequence.
     *
     * @return The bytes of this sequence as a {@link ByteString}.
     */
    ByteString toByteString();
}
