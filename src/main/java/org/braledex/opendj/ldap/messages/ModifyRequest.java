package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.ModificationType;

/** A modify request: the name of the entry and the changes of its attributes. */
public final class ModifyRequest extends AbstractRequest<ModifyRequest> {
    private final Dn name;
    private List<Modification> modifications = new ArrayList<>();

    ModifyRequest(final Dn name) {
        this.name = name;
    }

    /** Returns the name of the entry to modify. */
    public Dn getName() {
        return name;
    }

    /** Returns the modifications. */
    public List<Modification> getModifications() {
        return modifications;
    }

    /** Adds a modification of the attribute with these values and returns this. */
    public ModifyRequest addModification(final ModificationType type, final String attribute, final Object... values) {
        checkModifiable();
        modifications.add(new Modification(type, new Attribute(attribute, values)));
        return this;
    }

    @Override
    ModifyRequest copy() {
        final ModifyRequest copy = super.copy();
        copy.modifications = new ArrayList<>(modifications);
        return copy;
    }

    @Override
    public RequestType getType() {
        return RequestType.MODIFY;
    }
}
