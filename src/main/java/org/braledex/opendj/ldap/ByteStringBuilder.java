package org.braledex.opendj.ldap;

import java.util.Arrays;

/** A growable sequence of bytes. */
public final class ByteStringBuilder implements ByteSequence {
    private byte[] buffer;
    private int length;

    /** Creates an empty builder. */
    public ByteStringBuilder() {
        this(32);
    }

    /**
     * Creates an empty builder with the given initial capacity.
     *
     * @param capacity
     *            The initial capacity in bytes.
     */
    public ByteStringBuilder(final int capacity) {
        this.buffer = new byte[capacity];
    }

    /**
     * Appends a byte.
     *
     * @param b
     *            The byte to append.
     * @return This builder.
     */
    public ByteStringBuilder append(final byte b) {
        ensureRoomFor(1);
        buffer[length++] = b;
        return this;
    }

    /**
     * Appends the given bytes.
     *
     * @param bytes
     *            The bytes to append.
     * @return This builder.
     */
    public ByteStringBuilder append(final byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    /**
     * Appends a range of the given bytes.
     *
     * @param bytes
     *            The bytes to append from.
     * @param offset
     *            The index of the first byte to append.
     * @param len
     *            The number of bytes to append.
     * @return This builder.
     */
    public ByteStringBuilder append(final byte[] bytes, final int offset, final int len) {
        ensureRoomFor(len);
        System.arraycopy(bytes, offset, buffer, length, len);
        length += len;
        return this;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public byte byteAt(final int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException(index);
        }
        return buffer[index];
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, length);
    }

    @Override
    public ByteString toByteString() {
        return ByteString.wrap(toByteArray());
    }

    @Override
    public boolean equals(final Object obj) {
        return contentEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return contentHashCode(this);
    }

    @Override
    public String toString() {
        return toByteString().toString();
    }

    private void ensureRoomFor(final int len) {
        if (buffer.length - length < len) {
            buffer = Arrays.copyOf(buffer, Math.max(Math.addExact(length, len), buffer.length * 2));
        }
    }

    static boolean contentEquals(final ByteSequence sequence, final Object obj) {
        if (sequence == obj) {
            return true;
        } else if (!(obj instanceof ByteSequence)) {
            return false;
        }
        final ByteSequence other = (ByteSequence) obj;
        final int len = sequence.length();
        if (len != other.length()) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (sequence.byteAt(i) != other.byteAt(i)) {
                return false;
            }
        }
        return true;
    }

    static int contentHashCode(final ByteSequence sequence) {
        int hash = 1;
        for (int i = 0, len = sequence.length(); i < len; i++) {
            hash = 31 * hash + sequence.byteAt(i);
        }
        return hash;
    }
}
