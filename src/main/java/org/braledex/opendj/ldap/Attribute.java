package org.braledex.opendj.ldap;

import java.util.ArrayList;
import java.util.List;

import org.braledex.util.Reject;

/** An attribute: its name (attribute description) and its values. */
public final class Attribute {
    private final String name;
    private final List<ByteString> values = new ArrayList<>();

    /** Creates an attribute; values are converted with {@link ByteString#valueOfObject(Object)}. */
    public Attribute(final String name, final Object... values) {
        Reject.ifNull(name);
        this.name = name;
        add(values);
    }

    /** Adds values, converted with {@link ByteString#valueOfObject(Object)}. */
    void add(final Object... values) {
        for (final Object value : values) {
            this.values.add(ByteString.valueOfObject(value));
        }
    }

    /** Returns the attribute's name. */
    public String getName() {
        return name;
    }

    /** Returns the attribute's values. */
    public List<ByteString> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + values;
    }
}
