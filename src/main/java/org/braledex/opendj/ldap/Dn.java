package org.braledex.opendj.ldap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.Reject;

/**
 * An LDAP distinguished name (RFC 4514): a sequence of RDNs, the leaf one first. Two DNs are equal
 * when their normalized forms are: attribute types are compared through their schema OID (else
 * ignoring case), values ignoring case and redundant spaces, and the AVAs of a multi-valued RDN
 * in any order.
 */
public final class Dn {
    private static final Dn EMPTY_DN = new Dn(Collections.emptyList());
    private static final String SPECIAL_CHARS = " \"#+,;<=>\\";

    /** The RDNs, the leaf one first. */
    private final List<Rdn> rdns;
    private String stringForm;

    private Dn(final List<Rdn> rdns) {
        this.rdns = rdns;
    }

    /**
     * Returns the empty DN (the root DSE's name).
     *
     * @return The empty DN.
     */
    public static Dn emptyDn() {
        return EMPTY_DN;
    }

    /**
     * Parses a DN in the RFC 4514 string form, using the core schema.
     *
     * @param dn
     *            The string form of the DN.
     * @return The DN.
     * @throws LocalizedIllegalArgumentException
     *             If the string is not a valid DN.
     */
    public static Dn valueOf(final String dn) {
        return valueOf(dn, Schema.getCoreSchema());
    }

    /**
     * Parses a DN in the RFC 4514 string form: escapes ({@code \,} or {@code \2C}), hex values
     * ({@code #04024869}) and multi-valued RDNs ({@code cn=a+sn=b}); spaces around types,
     * values and separators are ignored, and ';' is accepted as an RDN separator.
     *
     * @param dn
     *            The string form of the DN.
     * @param schema
     *            The schema whose OIDs normalize the attribute types.
     * @return The DN.
     * @throws LocalizedIllegalArgumentException
     *             If the string is not a valid DN.
     */
    public static Dn valueOf(final String dn, final Schema schema) {
        Reject.ifNull(dn, schema);
        return new Parser(dn, schema).parseDn();
    }

    /**
     * Returns the number of RDNs of this DN.
     *
     * @return The number of RDNs of this DN.
     */
    public int size() {
        return rdns.size();
    }

    /**
     * Tells whether this is the empty DN.
     *
     * @return {@code true} if this DN has no RDN.
     */
    public boolean isEmpty() {
        return rdns.isEmpty();
    }

    /**
     * Returns the parent of this DN.
     *
     * @return The parent of this DN, or {@code null} if this DN is empty.
     */
    public Dn parent() {
        return parent(1);
    }

    /**
     * Returns the ancestor of this DN that is the given number of levels up.
     *
     * @param levels
     *            The number of RDNs to remove, 0 returning this DN.
     * @return The ancestor, or {@code null} if this DN has fewer RDNs than {@code levels}.
     */
    public Dn parent(final int levels) {
        Reject.ifTrue(levels < 0, "levels must not be negative");
        if (levels == 0) {
            return this;
        } else if (levels > rdns.size()) {
            return null;
        }
        return levels == rdns.size() ? EMPTY_DN : new Dn(rdns.subList(levels, rdns.size()));
    }

    /**
     * Tells whether this DN equals the given DN or lies below it.
     *
     * @param dn
     *            The DN of the possible ancestor.
     * @return {@code true} if this DN equals {@code dn} or is one of its descendants.
     */
    public boolean isSubordinateOrEqualTo(final Dn dn) {
        final int levels = rdns.size() - dn.rdns.size();
        return levels >= 0 && rdns.subList(levels, rdns.size()).equals(dn.rdns);
    }

    /**
     * Returns the RDNs of this DN, the leaf one first.
     *
     * @return The unmodifiable list of the RDNs of this DN.
     */
    public List<Rdn> getRdns() {
        return rdns;
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || (obj instanceof Dn && rdns.equals(((Dn) obj).rdns));
    }

    @Override
    public int hashCode() {
        return rdns.hashCode();
    }

    /**
     * Returns the RFC 4514 string form of this DN.
     *
     * @return The string form of this DN.
     */
    @Override
    public String toString() {
        String s = stringForm;
        if (s == null) {
            final StringBuilder builder = new StringBuilder();
            for (final Rdn rdn : rdns) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(rdn);
            }
            s = builder.toString();
            stringForm = s;
        }
        return s;
    }

    /** A relative distinguished name: one or more attribute value assertions. */
    public static final class Rdn {
        private final List<Ava> avas;
        private final String normalized;

        private Rdn(final List<Ava> avas) {
            this.avas = Collections.unmodifiableList(avas);
            final List<String> keys = new ArrayList<>();
            for (final Ava ava : avas) {
                keys.add(ava.normalized);
            }
            Collections.sort(keys);
            this.normalized = String.join("+", keys);
        }

        /**
         * Returns the AVAs of this RDN, in their string order.
         *
         * @return The unmodifiable list of the AVAs of this RDN.
         */
        public List<Ava> getAvas() {
            return avas;
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof Rdn && normalized.equals(((Rdn) obj).normalized);
        }

        @Override
        public int hashCode() {
            return normalized.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            for (final Ava ava : avas) {
                if (builder.length() > 0) {
                    builder.append('+');
                }
                builder.append(ava);
            }
            return builder.toString();
        }
    }

    /** An attribute value assertion: an attribute type and a value. */
    public static final class Ava {
        private final String attributeType;
        private final ByteString value;
        private final String valueText;
        private final String normalized;

        private Ava(final String attributeType, final ByteString value, final String hexValue,
                final Schema schema) {
            this.attributeType = attributeType;
            this.value = value;
            this.valueText = hexValue != null ? hexValue : escape(value.toString());
            final String oid = schema.getAttributeTypeOid(attributeType);
            this.normalized = (oid != null ? oid : attributeType.toLowerCase(Locale.ROOT)) + "="
                    + escape(value.toString().trim().replaceAll(" +", " ").toLowerCase(Locale.ROOT));
        }

        /**
         * Returns the attribute type as written in the DN (a name or an OID).
         *
         * @return The attribute type.
         */
        public String getAttributeType() {
            return attributeType;
        }

        /**
         * Returns the value, unescaped: the UTF-8 bytes of a string value, or the bytes of a
         * {@code #hex} value.
         *
         * @return The value.
         */
        public ByteString getValue() {
            return value;
        }

        @Override
        public String toString() {
            return attributeType + "=" + valueText;
        }
    }

    private static String escape(final String value) {
        final StringBuilder builder = new StringBuilder(value.length());
        final int last = value.length() - 1;
        for (int i = 0; i <= last; i++) {
            final char c = value.charAt(i);
            if (c == '\0') {
                builder.append("\\00");
                continue;
            } else if ("\"+,;<>\\".indexOf(c) >= 0 || ((i == 0 || i == last) && c == ' ')
                    || (i == 0 && c == '#')) {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /** Parses the string form of a DN. */
    private static final class Parser {
        private final String dn;
        private final Schema schema;
        private int pos;

        Parser(final String dn, final Schema schema) {
            this.dn = dn;
            this.schema = schema;
        }

        Dn parseDn() {
            skipSpaces();
            if (pos == dn.length()) {
                return EMPTY_DN;
            }
            final List<Rdn> rdns = new ArrayList<>();
            while (true) {
                rdns.add(parseRdn());
                if (pos == dn.length()) {
                    return new Dn(Collections.unmodifiableList(rdns));
                }
                pos++; // ',' or ';'
            }
        }

        private Rdn parseRdn() {
            final List<Ava> avas = new ArrayList<>();
            while (true) {
                avas.add(parseAva());
                if (pos == dn.length() || dn.charAt(pos) != '+') {
                    return new Rdn(avas);
                }
                pos++;
            }
        }

        private Ava parseAva() {
            skipSpaces();
            final int start = pos;
            if (pos < dn.length() && isAlpha(dn.charAt(pos))) {
                while (pos < dn.length() && (isAlpha(dn.charAt(pos)) || isDigit(dn.charAt(pos))
                        || dn.charAt(pos) == '-')) {
                    pos++;
                }
            } else if (pos < dn.length() && isDigit(dn.charAt(pos))) {
                do {
                    if (pos < dn.length() && dn.charAt(pos) == '.') {
                        pos++;
                    }
                    final int digits = pos;
                    while (pos < dn.length() && isDigit(dn.charAt(pos))) {
                        pos++;
                    }
                    if (pos == digits) {
                        throw error("bad numeric OID");
                    }
                } while (pos < dn.length() && dn.charAt(pos) == '.');
            } else {
                throw error("attribute type expected");
            }
            final String attributeType = dn.substring(start, pos);
            skipSpaces();
            if (pos == dn.length() || dn.charAt(pos) != '=') {
                throw error("'=' expected");
            }
            pos++;
            skipSpaces();
            if (pos < dn.length() && dn.charAt(pos) == '#') {
                return parseHexValue(attributeType);
            }
            final ByteStringBuilder value = new ByteStringBuilder();
            int kept = 0; // the length without trailing unescaped spaces
            while (pos < dn.length() && ",+;".indexOf(dn.charAt(pos)) < 0) {
                final char c = dn.charAt(pos);
                if (c == '\\') {
                    pos++;
                    if (pos + 1 < dn.length() && isHex(dn.charAt(pos)) && isHex(dn.charAt(pos + 1))) {
                        value.append((byte) Integer.parseInt(dn.substring(pos, pos + 2), 16));
                        pos += 2;
                    } else if (pos < dn.length() && SPECIAL_CHARS.indexOf(dn.charAt(pos)) >= 0) {
                        value.append((byte) dn.charAt(pos++));
                    } else {
                        throw error("bad escape");
                    }
                    kept = value.length();
                } else if (c == '"' || c == '<' || c == '>' || c == '\0') {
                    throw error("unescaped '" + c + "'");
                } else {
                    final int count = Character.charCount(dn.codePointAt(pos));
                    value.append(dn.substring(pos, pos + count).getBytes(StandardCharsets.UTF_8));
                    pos += count;
                    if (c != ' ') {
                        kept = value.length();
                    }
                }
            }
            return new Ava(attributeType, ByteString.valueOfBytes(value.toByteArray(), 0, kept), null, schema);
        }

        private Ava parseHexValue(final String attributeType) {
            final int start = pos++;
            final ByteStringBuilder value = new ByteStringBuilder();
            while (pos + 1 < dn.length() && isHex(dn.charAt(pos)) && isHex(dn.charAt(pos + 1))) {
                value.append((byte) Integer.parseInt(dn.substring(pos, pos + 2), 16));
                pos += 2;
            }
            final String hexValue = dn.substring(start, pos);
            skipSpaces();
            if (value.length() == 0 || (pos < dn.length() && ",+;".indexOf(dn.charAt(pos)) < 0)) {
                throw error("bad hex value");
            }
            return new Ava(attributeType, value.toByteString(), hexValue, schema);
        }

        private void skipSpaces() {
            while (pos < dn.length() && dn.charAt(pos) == ' ') {
                pos++;
            }
        }

        private LocalizedIllegalArgumentException error(final String reason) {
            return new LocalizedIllegalArgumentException(
                    LocalizableMessage.raw("Invalid DN \"%s\": %s at position %d", dn, reason, pos));
        }

        private static boolean isAlpha(final char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }

        private static boolean isDigit(final char c) {
            return c >= '0' && c <= '9';
        }

        private static boolean isHex(final char c) {
            return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
        }
    }
}
