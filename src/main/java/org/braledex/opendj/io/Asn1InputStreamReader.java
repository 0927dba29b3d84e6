/*
 * Decodes BER elements with definite lengths from an input stream and counts every byte it
 * consumes in position. The next element's header is parsed by a small state machine (type, first
 * length byte, extra length bytes, value), so the non-blocking elementAvailable can stop partway
 * through a header and resume later; peekType and peekLength run the same steps but block. Each
 * read method that completes resets the state to expect a new type. Opening a sequence pushes its
 * end position onto a stack, against which header bytes and announced lengths are checked, and
 * ending it skips whatever of it was left unread.
 */
package org.braledex.opendj.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;

/**
 * Reads ASN.1 elements from an input stream; see {@link Asn1Reader}. The header of the next
 * element is read in steps whose progress is kept, so that {@link #elementAvailable()} can stop
 * whenever the stream has no more bytes available and go on at the next call.
 */
final class Asn1InputStreamReader implements Asn1Reader {
    /**
     * Parse states, in the order an element's header is consumed; NEED_VALUE means the header is
     * complete and peekType and peekLength both hold it.
     */
    private static final int NEED_TYPE = 0;
    private static final int NEED_FIRST_LENGTH_BYTE = 1;
    private static final int NEED_MORE_LENGTH_BYTES = 2;
    private static final int NEED_VALUE = 3;

    private final InputStream in;
    private final int maxElementSize;
    private int state = NEED_TYPE;
    /**
     * Header fields of the next element, each valid only once state has moved past the step that
     * fills it.
     */
    private byte peekType;
    private int peekLength;
    /**
     * Long-form length bytes still to be read; it is 1 to 4 when that step starts.
     */
    private int lengthBytesNeeded;
    /** The number of bytes read from the stream so far. */
    private long position;
    /** The end positions of the open constructed elements; the first {@code depth} are in use. */
    private long[] ends = new long[8];
    private int depth;

    Asn1InputStreamReader(final InputStream in, final int maxElementSize) {
        this.in = in;
        this.maxElementSize = maxElementSize;
    }

    /**
     * Each step returns false before reading when available() reports no bytes and leaves state
     * where it stopped, so the next call resumes there; once the header is complete, the element
     * counts as available only if its whole value already is.
     */
    @Override
    public boolean elementAvailable() throws IOException {
        if (state == NEED_TYPE && !readType(true)) {
            return false;
        }
        if (state == NEED_FIRST_LENGTH_BYTE && !readFirstLengthByte(true)) {
            return false;
        }
        if (state == NEED_MORE_LENGTH_BYTES && !readMoreLengthBytes(true)) {
            return false;
        }
        return peekLength <= in.available();
    }

    @Override
    public boolean hasNextElement() throws IOException {
        // Once any header byte has been consumed, an element has started, whatever is left in the
        // stream.
        if (state != NEED_TYPE) {
            return true;
        }
        // Inside a sequence only its end position decides, so bytes that follow it in the parent
        // are never taken for its children.
        return depth > 0 ? position < ends[depth - 1] : in.available() > 0;
    }

    @Override
    public byte peekType() throws IOException {
        if (state == NEED_TYPE) {
            readType(false);
        }
        return peekType;
    }

    @Override
    public int peekLength() throws IOException {
        peekType();
        if (state == NEED_FIRST_LENGTH_BYTE) {
            readFirstLengthByte(false);
        }
        if (state == NEED_MORE_LENGTH_BYTES) {
            readMoreLengthBytes(false);
        }
        return peekLength;
    }

    @Override
    public boolean readBoolean() throws IOException {
        final byte[] value = readValue();
        if (value.length != 1) {
            throw new DecodeException("Invalid length " + value.length + " of a boolean");
        }
        return value[0] != 0;
    }

    @Override
    public long readInteger() throws IOException {
        final byte[] value = readValue();
        if (value.length < 1 || value.length > 8) {
            throw new DecodeException("Invalid length " + value.length + " of an integer");
        }
        // value[0] is a signed byte, so the result is sign-extended: the bytes FF 7F give -1 << 8
        // | 0x7F = -129.
        long result = value[0];
        for (int i = 1; i < value.length; i++) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }

    @Override
    public int readEnumerated() throws IOException {
        final long value = readInteger();
        // The cast round-trip differs only when the long lies outside the int range, for example
        // 2^31.
        if (value != (int) value) {
            throw new DecodeException("Enumerated value " + value + " out of range");
        }
        return (int) value;
    }

    @Override
    public void readNull() throws IOException {
        // A null has no value bytes, so consuming its header is all that is needed before moving
        // on.
        if (peekLength() != 0) {
            throw new DecodeException("Invalid length " + peekLength + " of a null");
        }
        state = NEED_TYPE;
    }

    @Override
    public ByteString readOctetString() throws IOException {
        return ByteString.valueOfBytes(readValue());
    }

    @Override
    public String readOctetStringAsString() throws IOException {
        return new String(readValue(), StandardCharsets.UTF_8);
    }

    @Override
    public void readStartSequence() throws IOException {
        final int length = peekLength();
        // Doubles the stack when it is full; capacity starts at 8, so it never doubles from zero.
        if (depth == ends.length) {
            ends = Arrays.copyOf(ends, 2 * depth);
        }
        // position is just past the header here, so this is the position right after the
        // sequence's last content byte.
        ends[depth++] = position + length;
        state = NEED_TYPE;
    }

    @Override
    public void readEndSequence() throws IOException {
        if (depth == 0) {
            throw new IllegalStateException("No sequence or set to end");
        }
        // Unread children are skipped; when all of them were read, the count is zero.
        skip(ends[--depth] - position);
        state = NEED_TYPE;
    }

    @Override
    public void readStartSet() throws IOException {
        readStartSequence();
    }

    @Override
    public void readEndSet() throws IOException {
        readEndSequence();
    }

    @Override
    public void skipElement() throws IOException {
        skip(peekLength());
        state = NEED_TYPE;
    }

    private boolean readType(final boolean onlyIfAvailable) throws IOException {
        if (onlyIfAvailable && in.available() <= 0) {
            return false;
        }
        peekType = (byte) readByte();
        state = NEED_FIRST_LENGTH_BYTE;
        return true;
    }

    private boolean readFirstLengthByte(final boolean onlyIfAvailable) throws IOException {
        if (onlyIfAvailable && in.available() <= 0) {
            return false;
        }
        final int b = readByte();
        // Short form: a first byte below 0x80 is itself the length.
        if ((b & 0x80) == 0) {
            peekLength = b;
            lengthRead();
            return true;
        }
        // Long form: the low seven bits count the length bytes that follow, and 0 would mean an
        // indefinite length.
        lengthBytesNeeded = b & 0x7F;
        if (lengthBytesNeeded == 0) {
            throw new DecodeException("Indefinite lengths are not supported");
        } else if (lengthBytesNeeded > 4) {
            throw new DecodeException("Length of " + lengthBytesNeeded + " bytes is too long");
        }
        peekLength = 0;
        state = NEED_MORE_LENGTH_BYTES;
        return readMoreLengthBytes(onlyIfAvailable);
    }

    private boolean readMoreLengthBytes(final boolean onlyIfAvailable) throws IOException {
        while (lengthBytesNeeded > 0) {
            if (onlyIfAvailable && in.available() <= 0) {
                return false;
            }
            peekLength = (peekLength << 8) | readByte();
            lengthBytesNeeded--;
            // With four length bytes, a leading byte of 0x80 or more overflows into a negative
            // int, which is rejected before it can be used as an array size.
            if (peekLength < 0) {
                throw new DecodeException("Element length is too large");
            }
        }
        lengthRead();
        return true;
    }

    private void lengthRead() throws DecodeException {
        // A maxElementSize of 0 disables the size limit; the second check keeps a child's value
        // inside its parent.
        if (maxElementSize > 0 && peekLength > maxElementSize) {
            throw new DecodeException("Element length " + peekLength + " exceeds the maximum size "
                    + maxElementSize);
        } else if (depth > 0 && position + peekLength > ends[depth - 1]) {
            throw new DecodeException("Element runs past the end of its enclosing element");
        }
        state = NEED_VALUE;
    }

    private int readByte() throws IOException {
        // Stops header bytes from being taken once the enclosing element is used up.
        if (depth > 0 && position >= ends[depth - 1]) {
            throw new DecodeException("Element runs past the end of its enclosing element");
        }
        final int b = in.read();
        if (b < 0) {
            throw new DecodeException("Unexpected end of input");
        }
        position++;
        return b;
    }

    private byte[] readValue() throws IOException {
        final byte[] value = new byte[peekLength()];
        int read = 0;
        while (read < value.length) {
            // InputStream.read may return fewer bytes than asked for, so the loop repeats until
            // the value is full.
            final int n = in.read(value, read, value.length - read);
            if (n < 0) {
                throw new DecodeException("Unexpected end of input");
            }
            read += n;
        }
        position += read;
        state = NEED_TYPE;
        return value;
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 without being at the end; reading one byte tells end of input
            // apart from a stall and still makes progress.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new DecodeException("Unexpected end of input");
                }
                skipped = 1;
            }
            position += skipped;
            count -= skipped;
        }
    }
}
