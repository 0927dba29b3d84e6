/*
 * Checks the ASN.1 writer's definite-length encoding and the reader's incremental availability
 * check. The stream used fails on any read past the bytes released so far. One fixed nested
 * structure is encoded, then read back element by element, and a reader given a smaller maximum
 * length must refuse it.
 */
package org.braledex.opendj.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.braledex.opendj.ldap.DecodeException;
import org.junit.jupiter.api.Test;

class Asn1Test {
    /** Like LdapRxSocket's stream: reading past the bytes made available fails. */
    private static final class PartialStream extends InputStream {
        private final byte[] bytes;
        private int position;
        private int limit;

        PartialStream(final byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public int read() {
            // Failing instead of blocking proves the reader reads only what available reports.
            assertTrue(position < limit, "read past the available bytes");
            return bytes[position++] & 0xFF;
        }

        @Override
        public int available() {
            return limit - position;
        }
    }

    private static byte[] encode() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Asn1Writer writer = Asn1.getWriter(out)) {
            writer.writeStartSequence().writeInteger(-129).writeOctetString(new byte[200])
                  .writeStartSequence((byte) 0xA3).writeNull().writeEndSequence().writeEndSequence();
        }
        return out.toByteArray();
    }

    @Test
    void writesDefiniteLengths() throws Exception {
        final byte[] bytes = encode();
        assertEquals(214, bytes.length);
        assertArrayEquals(new byte[] { 0x30, (byte) 0x81, (byte) 211, 0x02, 0x02, (byte) 0xFF, 0x7F, 0x04,
            (byte) 0x81, (byte) 200 }, Arrays.copyOf(bytes, 10));
        assertArrayEquals(new byte[] { (byte) 0xA3, 0x02, 0x05, 0x00 }, Arrays.copyOfRange(bytes, 210, 214));
    }

    @Test
    void elementAvailableOnlyOnceWholeAndNeverReadsPastAvailableBytes() throws Exception {
        final byte[] bytes = encode();
        final PartialStream in = new PartialStream(bytes);
        // A maximum of 0 does not stop the 214-byte element being read below.
        final Asn1Reader reader = Asn1.getReader(in, 0);
        // As bytes are released one at a time, every partial prefix must report no element, and
        // none may trigger a read past the limit.
        while (in.limit < bytes.length) {
            assertFalse(reader.elementAvailable());
            in.limit++;
        }
        assertTrue(reader.elementAvailable());
        assertEquals(0x30, reader.peekType());
        reader.readStartSequence();
        assertEquals(-129, reader.readInteger());
        // The octet string's length is known from its header, so skipElement can pass its 200
        // bytes without decoding them.
        assertEquals(200, reader.peekLength());
        reader.skipElement();
        assertEquals((byte) 0xA3, reader.peekType());
        reader.readStartSequence();
        assertTrue(reader.hasNextElement());
        reader.readNull();
        // The nested sequence holds only the null element.
        assertFalse(reader.hasNextElement());
        reader.readEndSequence();
        reader.readEndSequence();
        assertFalse(reader.hasNextElement());
    }

    @Test
    void lengthAboveMaximumIsRefused() throws Exception {
        final PartialStream in = new PartialStream(encode());
        in.limit = 3;
        // Only three bytes are available, so the DecodeException must come from the declared
        // length exceeding 210. A read past those bytes would fail the assertion instead.
        assertThrows(DecodeException.class, () -> Asn1.getReader(in, 210).elementAvailable());
    }
}
