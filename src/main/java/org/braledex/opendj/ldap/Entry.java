package org.braledex.opendj.ldap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.braledex.util.Reject;

/** A directory entry: a name and attributes, found by case-insensitive name. */
public class Entry {
    private final Dn name;
    private final Map<String, Attribute> attributes = new LinkedHashMap<>();

    /** Creates an empty entry with this name. */
    public Entry(final Dn name) {
        Reject.ifNull(name);
        this.name = name;
    }

    /** Creates an empty entry with this name. */
    public Entry(final String dn) {
        this(Dn.valueOf(dn));
    }

    /** Returns the name of this entry. */
    public Dn getName() {
        return name;
    }

    /** Adds values to the named attribute, creating it if needed. */
    public Entry addAttribute(final String attributeName, final Object... values) {
        attributes.computeIfAbsent(attributeName.toLowerCase(Locale.ROOT), k -> new Attribute(attributeName))
                  .add(values);
        return this;
    }

    /** Returns the named attribute, or {@code null} if the entry has none. */
    public Attribute getAttribute(final String attributeName) {
        return attributes.get(attributeName.toLowerCase(Locale.ROOT));
    }

    /** Returns the attributes of this entry. */
    public Collection<Attribute> getAttributes() {
        return attributes.values();
    }

    /** Returns a parser of the values of the named attribute. */
    public AttributeParser parseAttribute(final String attributeName) {
        return new AttributeParser(getAttribute(attributeName));
    }

    /** Returns the entry in an LDIF-like form, one {@code attr: value} per line. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("dn: ").append(name);
        for (final Attribute attribute : attributes.values()) {
            for (final ByteString value : attribute.getValues()) {
                sb.append(System.lineSeparator()).append(attribute.getName()).append(": ").append(value);
            }
        }
        return sb.toString();
    }
}
