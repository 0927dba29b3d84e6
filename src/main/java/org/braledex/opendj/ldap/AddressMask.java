package org.braledex.opendj.ldap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** An IPv4 or IPv6 address, or a CIDR block of them such as {@code 10.0.0.0/8}, that addresses are matched against. */
public final class AddressMask {
    private final String mask;
    private final byte[] address;
    private final int prefixLength;

    private AddressMask(final String mask, final byte[] address, final int prefixLength) {
        this.mask = mask;
        this.address = address;
        this.prefixLength = prefixLength;
    }

    /**
     * Parses an IP address literal or a CIDR block.
     *
     * @throws LocalizedIllegalArgumentException if the mask is not an address literal, optionally
     *         followed by {@code /} and a prefix length in range
     */
    public static AddressMask valueOf(final String mask) {
        final int slash = mask.indexOf('/');
        String host = (slash < 0 ? mask : mask.substring(0, slash)).trim();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        // Only literals: a name would need a DNS lookup.
        if (!host.contains(":") && !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw invalid(mask);
        }
        final byte[] address;
        try {
            address = InetAddress.getByName(host).getAddress();
        } catch (final UnknownHostException e) {
            throw invalid(mask);
        }
        int prefixLength = address.length * 8;
        if (slash >= 0) {
            try {
                prefixLength = Integer.parseInt(mask.substring(slash + 1).trim());
            } catch (final NumberFormatException e) {
                throw invalid(mask);
            }
            if (prefixLength < 0 || prefixLength > address.length * 8) {
                throw invalid(mask);
            }
        }
        return new AddressMask(mask, address, prefixLength);
    }

    private static LocalizedIllegalArgumentException invalid(final String mask) {
        return new LocalizedIllegalArgumentException(LocalizableMessage.raw("Invalid address mask '%s'", mask));
    }

    /** Returns {@code true} if the address lies in this mask (same family and same leading bits). */
    public boolean matches(final InetAddress inetAddress) {
        final byte[] other = inetAddress.getAddress();
        if (other.length != address.length) {
            return false;
        }
        for (int bit = 0; bit < prefixLength; bit += 8) {
            final int bits = Math.min(8, prefixLength - bit);
            final int byteMask = (0xFF << (8 - bits)) & 0xFF;
            if ((other[bit / 8] & byteMask) != (address[bit / 8] & byteMask)) {
                return false;
            }
        }
        return true;
    }

    /** Returns {@code true} if the address matches any of the masks. */
    public static boolean matchesAny(final Collection<AddressMask> masks, final InetAddress inetAddress) {
        for (final AddressMask mask : masks) {
            if (mask.matches(inetAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mask;
    }
}
