package org.braledex.opendj.ldap;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An immutable sequence of bytes. */
public final class ByteString implements ByteSequence {
    private static final ByteString EMPTY = new ByteString(new byte[0]);

    private final byte[] bytes;

    private ByteString(final byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns a byte string holding the UTF-8 encoding of the given characters.
     *
     * @param chars
     *            The characters to encode.
     * @return A byte string holding the UTF-8 encoding of the characters.
     */
    public static ByteString valueOfUtf8(final CharSequence chars) {
        return wrap(chars.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a byte string holding a copy of the given bytes.
     *
     * @param bytes
     *            The bytes to copy.
     * @return A byte string holding a copy of the bytes.
     */
    public static ByteString valueOfBytes(final byte[] bytes) {
        return valueOfBytes(bytes, 0, bytes.length);
    }

    /**
     * Returns a byte string holding a copy of a range of the given bytes.
     *
     * @param bytes
     *            The bytes to copy from.
     * @param offset
     *            The index of the first byte to copy.
     * @param length
     *            The number of bytes to copy.
     * @return A byte string holding a copy of the range.
     */
    public static ByteString valueOfBytes(final byte[] bytes, final int offset, final int length) {
        return wrap(Arrays.copyOfRange(bytes, offset, Math.addExact(offset, length)));
    }

    /**
     * Returns a byte string for an object: the bytes of a {@link ByteSequence}, a copy of a
     * {@code byte[]}, the UTF-8 encoding of a {@code char[]}, else the UTF-8 encoding of the
     * object's {@code toString()}.
     *
     * @param object
     *            The object to convert.
     * @return The byte string for the object.
     */
    public static ByteString valueOfObject(final Object object) {
        if (object instanceof ByteSequence) {
            return ((ByteSequence) object).toByteString();
        } else if (object instanceof byte[]) {
            return valueOfBytes((byte[]) object);
        } else if (object instanceof char[]) {
            final ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap((char[]) object));
            final byte[] bytes = new byte[utf8.remaining()];
            utf8.get(bytes);
            return wrap(bytes);
        }
        return valueOfUtf8(object.toString());
    }

    /** Wraps an array that nobody else holds. */
    static ByteString wrap(final byte[] bytes) {
        return bytes.length == 0 ? EMPTY : new ByteString(bytes);
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public byte byteAt(final int index) {
        return bytes[index];
    }

    @Override
    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public ByteString toByteString() {
        return this;
    }

    @Override
    public boolean equals(final Object obj) {
        return ByteStringBuilder.contentEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return ByteStringBuilder.contentHashCode(this);
    }

    /**
     * Returns the UTF-8 decoding of this byte string.
     *
     * @return The UTF-8 decoding of this byte string.
     */
    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
