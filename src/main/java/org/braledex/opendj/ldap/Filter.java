package org.braledex.opendj.ldap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** A search filter (RFC 4511 section 4.5.1), with its string form of RFC 4515 and the absolute true/false filters of RFC 4526. */
public final class Filter {
    /** The kinds of filter. */
    public enum Type {
        AND, OR, NOT, EQUALITY, SUBSTRINGS, GREATER_OR_EQUAL, LESS_OR_EQUAL, PRESENT, APPROXIMATE, EXTENSIBLE
    }

    private static final Filter ALWAYS_TRUE = new Filter(Type.AND, List.of(), null, null);

    private final Type type;
    private final List<Filter> subFilters;
    private final String attributeDescription;
    private final ByteString assertionValue;
    private ByteString subInitial;
    private List<ByteString> subAny = List.of();
    private ByteString subFinal;
    private String matchingRule;
    private boolean dnAttributes;

    private Filter(final Type type, final List<Filter> subFilters, final String attributeDescription,
            final ByteString assertionValue) {
        this.type = type;
        this.subFilters = subFilters;
        this.attributeDescription = attributeDescription;
        this.assertionValue = assertionValue;
    }

    private static Filter item(final Type type, final String attributeDescription, final Object value) {
        return new Filter(type, List.of(), attributeDescription, value != null ? ByteString.valueOfObject(value) : null);
    }

    /** Returns the filter {@code (&)}, which matches every entry. */
    public static Filter alwaysTrue() {
        return ALWAYS_TRUE;
    }

    /** Returns the conjunction of the filters. */
    public static Filter and(final Filter... subFilters) {
        return new Filter(Type.AND, List.of(subFilters), null, null);
    }

    /** Returns the disjunction of the filters. */
    public static Filter or(final Filter... subFilters) {
        return new Filter(Type.OR, List.of(subFilters), null, null);
    }

    /** Returns the negation of the filter. */
    public static Filter not(final Filter subFilter) {
        return new Filter(Type.NOT, List.of(subFilter), null, null);
    }

    /** Returns an equality filter; the value is converted with {@link ByteString#valueOfObject(Object)}. */
    public static Filter equality(final String attributeDescription, final Object value) {
        return item(Type.EQUALITY, attributeDescription, value);
    }

    /** Returns a greater-or-equal filter. */
    public static Filter greaterOrEqual(final String attributeDescription, final Object value) {
        return item(Type.GREATER_OR_EQUAL, attributeDescription, value);
    }

    /** Returns a less-or-equal filter. */
    public static Filter lessOrEqual(final String attributeDescription, final Object value) {
        return item(Type.LESS_OR_EQUAL, attributeDescription, value);
    }

    /** Returns an approximate match filter. */
    public static Filter approximate(final String attributeDescription, final Object value) {
        return item(Type.APPROXIMATE, attributeDescription, value);
    }

    /** Returns a presence filter. */
    public static Filter present(final String attributeDescription) {
        return item(Type.PRESENT, attributeDescription, null);
    }

    /** Returns a substrings filter; initial and final may be null. */
    public static Filter substrings(final String attributeDescription, final Object initial,
            final Collection<?> any, final Object fin) {
        final Filter f = item(Type.SUBSTRINGS, attributeDescription, null);
        f.subInitial = initial != null ? ByteString.valueOfObject(initial) : null;
        final List<ByteString> anyValues = new ArrayList<>();
        any.forEach(v -> anyValues.add(ByteString.valueOfObject(v)));
        f.subAny = List.copyOf(anyValues);
        f.subFinal = fin != null ? ByteString.valueOfObject(fin) : null;
        return f;
    }

    /** Returns an extensible match filter; the matching rule or the attribute description may be null. */
    public static Filter extensible(final String matchingRule, final String attributeDescription, final Object value,
            final boolean dnAttributes) {
        final Filter f = item(Type.EXTENSIBLE, attributeDescription, value);
        f.matchingRule = matchingRule;
        f.dnAttributes = dnAttributes;
        return f;
    }

    /** Returns the kind of this filter. */
    public Type getType() {
        return type;
    }

    /** Returns the sub-filters of AND, OR (any number) and NOT (one); empty for the others. */
    public List<Filter> getSubFilters() {
        return subFilters;
    }

    /** Returns the attribute description of an item filter (may be null for extensible ones). */
    public String getAttributeDescription() {
        return attributeDescription;
    }

    /** Returns the assertion value of an equality, ordering, approximate or extensible filter. */
    public ByteString getAssertionValue() {
        return assertionValue;
    }

    /** Returns the initial substring of a substrings filter, or null. */
    public ByteString getSubInitial() {
        return subInitial;
    }

    /** Returns the middle substrings of a substrings filter. */
    public List<ByteString> getSubAny() {
        return subAny;
    }

    /** Returns the final substring of a substrings filter, or null. */
    public ByteString getSubFinal() {
        return subFinal;
    }

    /** Returns the matching rule of an extensible filter, or null. */
    public String getMatchingRule() {
        return matchingRule;
    }

    /** Returns whether an extensible filter also matches the attributes of the entry's DN. */
    public boolean getDnAttributes() {
        return dnAttributes;
    }

    /**
     * Parses the string form of RFC 4515.
     *
     * @throws LocalizedIllegalArgumentException if the string is not a valid filter
     */
    public static Filter valueOf(final String filter) {
        final String s = filter.trim();
        final int[] pos = {0};
        final Filter f = parse(filter, s, pos);
        if (pos[0] != s.length()) {
            throw invalid(filter);
        }
        return f;
    }

    /** Parses "(" filtercomp ")" at pos[0] and leaves pos[0] after the closing parenthesis. */
    private static Filter parse(final String filter, final String s, final int[] pos) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != '(') {
            throw invalid(filter);
        }
        final int start = pos[0] + 1;
        if (start >= s.length()) {
            throw invalid(filter);
        }
        final char c = s.charAt(start);
        if (c == '&' || c == '|' || c == '!') {
            final List<Filter> subFilters = new ArrayList<>();
            pos[0] = start + 1;
            while (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                subFilters.add(parse(filter, s, pos));
            }
            if (pos[0] >= s.length() || s.charAt(pos[0]) != ')' || (c == '!' && subFilters.size() != 1)) {
                throw invalid(filter);
            }
            pos[0]++;
            return c == '!' ? not(subFilters.get(0))
                    : new Filter(c == '&' ? Type.AND : Type.OR, List.copyOf(subFilters), null, null);
        }
        final int end = s.indexOf(')', start);
        if (end < 0) {
            throw invalid(filter);
        }
        pos[0] = end + 1;
        return parseItem(filter, s, start, end);
    }

    private static Filter parseItem(final String filter, final String s, final int start, final int end) {
        final int eq = s.indexOf('=', start);
        if (eq < 0 || eq >= end || eq == start) {
            throw invalid(filter);
        }
        final String value = s.substring(eq + 1, end);
        if (value.indexOf('(') >= 0 || value.indexOf(')') >= 0) {
            throw invalid(filter);
        }
        final char op = s.charAt(eq - 1);
        if (op == '>' || op == '<' || op == '~') {
            final String attr = attributeDescription(filter, s.substring(start, eq - 1));
            final ByteString v = unescape(filter, value);
            return op == '>' ? greaterOrEqual(attr, v) : op == '<' ? lessOrEqual(attr, v) : approximate(attr, v);
        } else if (op == ':') {
            // attr [":dn"] [":" rule] ":=" value, or [":dn"] ":" rule ":=" value
            final String[] parts = s.substring(start, eq - 1).split(":", -1);
            final String attr = parts[0].isEmpty() ? null : attributeDescription(filter, parts[0]);
            boolean dn = false;
            String rule = null;
            for (int i = 1; i < parts.length; i++) {
                if (i == 1 && parts[i].equalsIgnoreCase("dn")) {
                    dn = true;
                } else if (rule == null && i == parts.length - 1) {
                    rule = attributeDescription(filter, parts[i]);
                } else {
                    throw invalid(filter);
                }
            }
            if (attr == null && rule == null) {
                throw invalid(filter);
            }
            return extensible(rule, attr, unescape(filter, value), dn);
        }
        final String attr = attributeDescription(filter, s.substring(start, eq));
        if (value.equals("*")) {
            return present(attr);
        } else if (value.indexOf('*') < 0) {
            return equality(attr, unescape(filter, value));
        }
        final String[] parts = value.split("\\*", -1);
        final List<ByteString> any = new ArrayList<>();
        for (int i = 1; i < parts.length - 1; i++) {
            if (parts[i].isEmpty()) {
                throw invalid(filter);
            }
            any.add(unescape(filter, parts[i]));
        }
        final String first = parts[0];
        final String last = parts[parts.length - 1];
        return substrings(attr, first.isEmpty() ? null : unescape(filter, first), any,
                          last.isEmpty() ? null : unescape(filter, last));
    }

    private static String attributeDescription(final String filter, final String attr) {
        if (!attr.matches("[A-Za-z0-9][A-Za-z0-9.;-]*")) {
            throw invalid(filter);
        }
        return attr;
    }

    private static ByteString unescape(final String filter, final String value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\') {
                if (i + 2 >= value.length()) {
                    throw invalid(filter);
                }
                final int hi = Character.digit(value.charAt(i + 1), 16);
                final int lo = Character.digit(value.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    throw invalid(filter);
                }
                out.write(hi << 4 | lo);
                i += 2;
            } else {
                final int j = i;
                while (i + 1 < value.length() && value.charAt(i + 1) != '\\') {
                    i++;
                }
                out.writeBytes(value.substring(j, i + 1).getBytes(StandardCharsets.UTF_8));
            }
        }
        return ByteString.valueOfBytes(out.toByteArray());
    }

    private static LocalizedIllegalArgumentException invalid(final String filter) {
        return new LocalizedIllegalArgumentException(LocalizableMessage.raw("Invalid search filter '%s'", filter));
    }

    /** Returns the string form of RFC 4515; special characters and bytes outside printable ASCII are escaped. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("(");
        switch (type) {
        case AND:
        case OR:
        case NOT:
            sb.append(type == Type.AND ? '&' : type == Type.OR ? '|' : '!');
            subFilters.forEach(sb::append);
            break;
        case PRESENT:
            sb.append(attributeDescription).append("=*");
            break;
        case SUBSTRINGS:
            sb.append(attributeDescription).append('=');
            escape(sb, subInitial);
            for (final ByteString any : subAny) {
                escape(sb.append('*'), any);
            }
            escape(sb.append('*'), subFinal);
            break;
        case EXTENSIBLE:
            sb.append(attributeDescription != null ? attributeDescription : "").append(dnAttributes ? ":dn" : "");
            sb.append(matchingRule != null ? ":" + matchingRule : "").append(":=");
            escape(sb, assertionValue);
            break;
        default:
            final String op = type == Type.EQUALITY ? "=" : type == Type.GREATER_OR_EQUAL ? ">="
                    : type == Type.LESS_OR_EQUAL ? "<=" : "~=";
            escape(sb.append(attributeDescription).append(op), assertionValue);
        }
        return sb.append(')').toString();
    }

    private static void escape(final StringBuilder sb, final ByteString value) {
        if (value == null) {
            return;
        }
        for (final byte b : value.toByteArray()) {
            if (b < 0x20 || b == 0x7F || b == '*' || b == '(' || b == ')' || b == '\\') {
                sb.append('\\').append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            } else {
                sb.append((char) b);
            }
        }
    }
}
