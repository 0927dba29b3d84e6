package org.braledex.opendj.ldap;

import org.braledex.util.Reject;

/** A change of one attribute in a modify request. */
public final class Modification {
    private final ModificationType modificationType;
    private final Attribute attribute;

    /** Creates a modification. */
    public Modification(final ModificationType modificationType, final Attribute attribute) {
        Reject.ifNull(modificationType, attribute);
        this.modificationType = modificationType;
        this.attribute = attribute;
    }

    /** Returns the type of modification. */
    public ModificationType getModificationType() {
        return modificationType;
    }

    /** Returns the attribute and the values concerned. */
    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return modificationType + " " + attribute;
    }
}
