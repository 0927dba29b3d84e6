package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;

/** A modify DN request: renames an entry and may move it under a new superior. */
public final class ModifyDnRequest extends AbstractRequest<ModifyDnRequest> {
    private final Dn name;
    private final String newRdn;
    private boolean deleteOldRdn;
    private Dn newSuperior;

    ModifyDnRequest(final Dn name, final String newRdn) {
        this.name = name;
        this.newRdn = newRdn;
    }

    /** Returns the name of the entry to rename. */
    public Dn getName() {
        return name;
    }

    /** Returns the new RDN. */
    public String getNewRdn() {
        return newRdn;
    }

    /** Returns whether the values of the old RDN are removed from the entry. */
    public boolean isDeleteOldRdn() {
        return deleteOldRdn;
    }

    /** Sets whether the values of the old RDN are removed from the entry. */
    public ModifyDnRequest setDeleteOldRdn(final boolean deleteOldRdn) {
        checkModifiable();
        this.deleteOldRdn = deleteOldRdn;
        return this;
    }

    /** Returns the new superior entry, or {@code null} if the entry stays under its parent. */
    public Dn getNewSuperior() {
        return newSuperior;
    }

    /** Sets the new superior entry ({@code null}: the entry stays under its parent). */
    public ModifyDnRequest setNewSuperior(final Dn newSuperior) {
        checkModifiable();
        this.newSuperior = newSuperior;
        return this;
    }

    @Override
    public RequestType getType() {
        return RequestType.MODIFY_DN;
    }
}
