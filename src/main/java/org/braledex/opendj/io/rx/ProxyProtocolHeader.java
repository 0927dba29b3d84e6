package org.braledex.opendj.io.rx;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * A PROXY protocol header (HAProxy PROXY protocol): the addresses of the original connection, and
 * the cipher when the original connection used SSL/TLS. Encoded as version 2 (binary); decoded
 * from version 1 (text) or version 2.
 */
public final class ProxyProtocolHeader {
    private static final byte[] V2_SIGNATURE = {
        0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A };
    private static final byte[] V1_SIGNATURE = "PROXY ".getBytes(StandardCharsets.US_ASCII);
    /** Length of the version 2 fixed part: signature, version/command, family, length. */
    private static final int V2_HEADER_LENGTH = 16;
    /** Longest version 1 header, CRLF included. */
    private static final int V1_MAX_LENGTH = 107;
    private static final int V2_VERSION = 0x20;
    private static final int V2_COMMAND_LOCAL = 0x00;
    private static final int V2_COMMAND_PROXY = 0x01;
    private static final int FAMILY_TCP4 = 0x11;
    private static final int FAMILY_TCP6 = 0x21;
    private static final int PP2_TYPE_SSL = 0x20;
    private static final int PP2_SUBTYPE_SSL_CIPHER = 0x23;
    private static final int PP2_CLIENT_SSL = 0x01;
    private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");
    private static final Pattern PORT = Pattern.compile("\\d{1,5}");

    private final InetSocketAddress sourceAddress;
    private final InetSocketAddress destinationAddress;
    private final boolean isSsl;
    private final String sslCipher;

    /**
     * Creates a header.
     *
     * @param sourceAddress
     *            The address of the original client.
     * @param destinationAddress
     *            The address the original client connected to.
     * @param sslCipher
     *            The cipher of the original SSL/TLS connection, or null if it did not use SSL/TLS.
     */
    public ProxyProtocolHeader(final InetSocketAddress sourceAddress, final InetSocketAddress destinationAddress,
            final String sslCipher) {
        this(sourceAddress, destinationAddress, sslCipher != null, sslCipher);
    }

    private ProxyProtocolHeader(final InetSocketAddress sourceAddress, final InetSocketAddress destinationAddress,
            final boolean isSsl, final String sslCipher) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.isSsl = isSsl;
        this.sslCipher = sslCipher;
    }

    /**
     * Returns the address of the original client.
     *
     * @return The address of the original client, or null if the header does not tell it (LOCAL
     *         or UNKNOWN).
     */
    public InetSocketAddress getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Returns the address the original client connected to.
     *
     * @return The destination address, or null if the header does not tell it (LOCAL or UNKNOWN).
     */
    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Tells whether the original connection used SSL/TLS.
     *
     * @return true if the original connection used SSL/TLS.
     */
    public boolean isSsl() {
        return isSsl;
    }

    /**
     * Returns the cipher of the original SSL/TLS connection.
     *
     * @return The cipher name, or null if unknown.
     */
    public String getSslCipher() {
        return sslCipher;
    }

    /**
     * Encodes this header as a version 2 PROXY command over TCP.
     *
     * @return A buffer, ready to be read, holding the encoded header.
     */
    public ByteBuffer encode() {
        final boolean isIpv4 = sourceAddress.getAddress() instanceof Inet4Address
                && destinationAddress.getAddress() instanceof Inet4Address;
        final byte[] cipher = sslCipher != null ? sslCipher.getBytes(StandardCharsets.US_ASCII) : null;
        final int sslTlvLength = cipher != null ? 1 + 4 + 3 + cipher.length : 0;
        final int length = (isIpv4 ? 12 : 36) + (cipher != null ? 3 + sslTlvLength : 0);
        final ByteBuffer buffer = ByteBuffer.allocate(V2_HEADER_LENGTH + length)
                .put(V2_SIGNATURE)
                .put((byte) (V2_VERSION | V2_COMMAND_PROXY))
                .put((byte) (isIpv4 ? FAMILY_TCP4 : FAMILY_TCP6))
                .putShort((short) length)
                .put(addressBytes(sourceAddress, isIpv4))
                .put(addressBytes(destinationAddress, isIpv4))
                .putShort((short) sourceAddress.getPort())
                .putShort((short) destinationAddress.getPort());
        if (cipher != null) {
            buffer.put((byte) PP2_TYPE_SSL).putShort((short) sslTlvLength)
                  .put((byte) PP2_CLIENT_SSL).putInt(0)
                  .put((byte) PP2_SUBTYPE_SSL_CIPHER).putShort((short) cipher.length).put(cipher);
        }
        return buffer.flip();
    }

    /** Returns the 4 bytes of an IPv4 address, or 16 bytes with IPv4 addresses mapped to IPv6. */
    private static byte[] addressBytes(final InetSocketAddress address, final boolean isIpv4) {
        final byte[] bytes = address.getAddress().getAddress();
        if (isIpv4 || bytes.length == 16) {
            return bytes;
        }
        final byte[] mapped = new byte[16];
        mapped[10] = (byte) 0xFF;
        mapped[11] = (byte) 0xFF;
        System.arraycopy(bytes, 0, mapped, 12, 4);
        return mapped;
    }

    /**
     * Decodes a version 1 or version 2 header from the readable bytes of the buffer. On success the
     * buffer's position is moved past the header; when the header is not yet whole the position is
     * left unchanged.
     *
     * @param buffer
     *            The buffer, in read mode.
     * @return The header, or null if more bytes are needed.
     * @throws ProtocolException
     *             If the bytes are not a valid PROXY protocol header.
     */
    static ProxyProtocolHeader decode(final ByteBuffer buffer) throws ProtocolException {
        // A header cut short (even inside the signature) is not whole yet: both decoders return null.
        if (startsWith(buffer, V2_SIGNATURE)) {
            return decodeV2(buffer);
        } else if (startsWith(buffer, V1_SIGNATURE)) {
            return decodeV1(buffer);
        }
        throw new ProtocolException("Invalid PROXY protocol header signature");
    }

    /** Tells whether the readable bytes are a prefix of the signature or start with it. */
    private static boolean startsWith(final ByteBuffer buffer, final byte[] signature) {
        final int length = Math.min(buffer.remaining(), signature.length);
        for (int i = 0; i < length; i++) {
            if (buffer.get(buffer.position() + i) != signature[i]) {
                return false;
            }
        }
        return true;
    }

    private static ProxyProtocolHeader decodeV1(final ByteBuffer buffer) throws ProtocolException {
        final int start = buffer.position();
        final int end = Math.min(buffer.limit(), start + V1_MAX_LENGTH);
        for (int i = start; i < end - 1; i++) {
            if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n') {
                final byte[] line = new byte[i - start];
                buffer.get(line);
                buffer.position(i + 2);
                return decodeV1Line(new String(line, StandardCharsets.US_ASCII));
            }
        }
        if (end - start >= V1_MAX_LENGTH) {
            throw new ProtocolException("PROXY protocol v1 header has no CRLF within " + V1_MAX_LENGTH + " bytes");
        }
        return null;
    }

    private static ProxyProtocolHeader decodeV1Line(final String line) throws ProtocolException {
        final String[] fields = line.split(" ", -1);
        if (fields.length >= 2 && fields[1].equals("UNKNOWN")) {
            return new ProxyProtocolHeader(null, null, false, null);
        }
        if (fields.length != 6 || !(fields[1].equals("TCP4") || fields[1].equals("TCP6"))) {
            throw new ProtocolException("Invalid PROXY protocol v1 header: " + line);
        }
        final Pattern literal = fields[1].equals("TCP4") ? IPV4_LITERAL : IPV6_LITERAL;
        return new ProxyProtocolHeader(v1Address(fields[2], fields[4], literal, line),
                                       v1Address(fields[3], fields[5], literal, line), false, null);
    }

    private static InetSocketAddress v1Address(final String address, final String port, final Pattern literal,
            final String line) throws ProtocolException {
        // Only literal addresses are accepted, so that no name is ever looked up.
        if (!literal.matcher(address).matches() || !PORT.matcher(port).matches()
                || Integer.parseInt(port) > 65535) {
            throw new ProtocolException("Invalid PROXY protocol v1 header: " + line);
        }
        try {
            final InetAddress inetAddress;
            if (literal == IPV4_LITERAL) {
                final String[] octets = address.split("\\.");
                final byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    final int octet = Integer.parseInt(octets[i]);
                    if (octet > 255) {
                        throw new UnknownHostException(address);
                    }
                    bytes[i] = (byte) octet;
                }
                inetAddress = InetAddress.getByAddress(bytes);
            } else {
                // A string with a colon is parsed as an IPv6 literal, never looked up.
                inetAddress = InetAddress.getByName(address);
            }
            return new InetSocketAddress(inetAddress, Integer.parseInt(port));
        } catch (final UnknownHostException e) {
            throw new ProtocolException("Invalid PROXY protocol v1 header: " + line);
        }
    }

    private static ProxyProtocolHeader decodeV2(final ByteBuffer buffer) throws ProtocolException {
        final int start = buffer.position();
        if (buffer.remaining() < V2_HEADER_LENGTH) {
            return null;
        }
        final int versionAndCommand = buffer.get(start + 12) & 0xFF;
        final int family = buffer.get(start + 13) & 0xFF;
        final int length = buffer.getShort(start + 14) & 0xFFFF;
        final int command = versionAndCommand & 0x0F;
        if ((versionAndCommand & 0xF0) != V2_VERSION || (command != V2_COMMAND_LOCAL && command != V2_COMMAND_PROXY)) {
            throw new ProtocolException("Unsupported PROXY protocol v2 version or command: " + versionAndCommand);
        }
        if (buffer.remaining() < V2_HEADER_LENGTH + length) {
            return null;
        }
        final ByteBuffer block = buffer.slice(start + V2_HEADER_LENGTH, length);
        buffer.position(start + V2_HEADER_LENGTH + length);

        InetSocketAddress source = null;
        InetSocketAddress destination = null;
        // The high nibble is the address family: 1 = IPv4, 2 = IPv6, 3 = UNIX, 0 = unspecified.
        final int addressLength = (family >> 4) == 1 ? 4 : (family >> 4) == 2 ? 16 : 0;
        if (addressLength > 0) {
            if (length < 2 * addressLength + 4) {
                throw new ProtocolException("PROXY protocol v2 address block too short: " + length);
            }
            final InetAddress sourceAddress = v2Address(block, addressLength);
            final InetAddress destinationAddress = v2Address(block, addressLength);
            source = new InetSocketAddress(sourceAddress, block.getShort() & 0xFFFF);
            destination = new InetSocketAddress(destinationAddress, block.getShort() & 0xFFFF);
        } else {
            // UNIX addresses (2 x 108 bytes) are not kept; the TLVs follow them. Any other
            // family but UNSPEC is skipped whole.
            block.position(Math.min(length, (family >> 4) == 3 ? 216 : (family >> 4) == 0 ? 0 : length));
        }
        if (command == V2_COMMAND_LOCAL) {
            source = null;
            destination = null;
        }

        boolean isSsl = false;
        String sslCipher = null;
        while (block.hasRemaining()) {
            final ByteBuffer value = nextTlv(block);
            if (value.get(0) == (byte) PP2_TYPE_SSL) {
                value.position(3);
                if (value.remaining() < 5) {
                    throw new ProtocolException("PROXY protocol v2 SSL TLV too short");
                }
                isSsl = (value.get() & PP2_CLIENT_SSL) != 0;
                value.getInt(); // verify
                while (value.hasRemaining()) {
                    final ByteBuffer subValue = nextTlv(value);
                    if (subValue.get(0) == (byte) PP2_SUBTYPE_SSL_CIPHER) {
                        final byte[] cipher = new byte[subValue.limit() - 3];
                        subValue.get(3, cipher);
                        sslCipher = new String(cipher, StandardCharsets.US_ASCII);
                    }
                }
            }
        }
        return new ProxyProtocolHeader(source, destination, isSsl, sslCipher);
    }

    private static InetAddress v2Address(final ByteBuffer block, final int addressLength) {
        final byte[] bytes = new byte[addressLength];
        block.get(bytes);
        try {
            // Raw address bytes: no name is looked up. A mapped IPv4 address becomes an IPv4 one.
            return InetAddress.getByAddress(bytes);
        } catch (final UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the next TLV (type, 2-byte length, value) as a buffer of its own and skips it. */
    private static ByteBuffer nextTlv(final ByteBuffer block) throws ProtocolException {
        if (block.remaining() < 3) {
            throw new ProtocolException("Truncated PROXY protocol v2 TLV");
        }
        final int length = block.getShort(block.position() + 1) & 0xFFFF;
        if (block.remaining() < 3 + length) {
            throw new ProtocolException("Truncated PROXY protocol v2 TLV");
        }
        final ByteBuffer tlv = block.slice(block.position(), 3 + length);
        block.position(block.position() + 3 + length);
        return tlv;
    }

    @Override
    public String toString() {
        return "ProxyProtocolHeader [source=" + sourceAddress + ", destination=" + destinationAddress
                + ", ssl=" + isSsl + ", sslCipher=" + sslCipher + "]";
    }
}
