package org.braledex.opendj.io;

import java.io.InputStream;
import java.io.OutputStream;

import org.braledex.opendj.ldap.ByteStringBuilder;

/** Factory of ASN.1 readers and writers. */
public final class Asn1 {

    private Asn1() {
        // Not used.
    }

    /**
     * Returns a writer of ASN.1 elements to an output stream.
     *
     * @param out
     *            The output stream, closed when the writer is.
     * @return The writer.
     */
    public static Asn1Writer getWriter(final OutputStream out) {
        return new Asn1OutputStreamWriter(out);
    }

    /**
     * Returns a writer of ASN.1 elements that appends them to a builder.
     *
     * @param builder
     *            The builder.
     * @return The writer.
     */
    public static Asn1Writer getWriter(final ByteStringBuilder builder) {
        return new Asn1OutputStreamWriter(new OutputStream() {
            @Override
            public void write(final int b) {
                builder.append((byte) b);
            }

            @Override
            public void write(final byte[] bytes, final int offset, final int length) {
                builder.append(bytes, offset, length);
            }
        });
    }

    /**
     * Returns a reader of ASN.1 elements from an input stream.
     *
     * @param in
     *            The input stream.
     * @param maxElementSize
     *            The maximum length of an element's value, 0 for no limit.
     * @return The reader.
     */
    public static Asn1Reader getReader(final InputStream in, final int maxElementSize) {
        return new Asn1InputStreamReader(in, maxElementSize);
    }
}
