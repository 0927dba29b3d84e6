package org.braledex.opendj.ldap;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/** Converts the values of an attribute, which may be missing, to common types. */
public final class AttributeParser {
    private final Attribute attribute;

    AttributeParser(final Attribute attribute) {
        this.attribute = attribute;
    }

    private boolean isMissing() {
        return attribute == null || attribute.getValues().isEmpty();
    }

    /** Returns the first value as a string, or {@code null} if the attribute is missing. */
    public String asString() {
        return asString(Function.identity());
    }

    /** Returns the first value converted by the function, or {@code null} if the attribute is missing. */
    public <T> T asString(final Function<String, ? extends T> f) {
        return isMissing() ? null : f.apply(attribute.getValues().get(0).toString());
    }

    /** Returns the first value as a boolean ("true" ignoring case), or the default if the attribute is missing. */
    public boolean asBoolean(final boolean defaultValue) {
        return isMissing() ? defaultValue : "true".equalsIgnoreCase(asString().trim());
    }

    /** Returns the first value as an integer, or {@code null} if the attribute is missing. */
    public Integer asInteger() {
        return asString(s -> Integer.valueOf(s.trim()));
    }

    /** Returns the first value as a DN, or {@code null} if the attribute is missing. */
    public Dn asDn() {
        return asString(Dn::valueOf);
    }

    /** Returns the values as strings; empty if the attribute is missing. */
    public Set<String> asSetOfString() {
        return asSetOfString(Function.identity());
    }

    /** Returns the values converted by the function, or the defaults if the attribute is missing. */
    @SafeVarargs
    @SuppressWarnings("varargs")
    public final <T> Set<T> asSetOfString(final Function<String, ? extends T> f, final T... defaultValues) {
        if (isMissing()) {
            return new LinkedHashSet<>(Arrays.asList(defaultValues));
        }
        final Set<T> result = new LinkedHashSet<>();
        for (final ByteString value : attribute.getValues()) {
            result.add(f.apply(value.toString()));
        }
        return result;
    }
}
