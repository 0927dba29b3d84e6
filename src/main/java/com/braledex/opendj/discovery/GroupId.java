package com.braledex.opendj.discovery;

import org.braledex.util.Reject;

/** The identifier of a replication group; a value object. */
public final class GroupId {
    private final String id;

    private GroupId(final String id) {
        this.id = id;
    }

    /**
     * Returns the group identifier of the given text.
     *
     * @param id The identifier.
     * @return The group identifier.
     */
    public static GroupId newGroupId(final String id) {
        Reject.ifNull(id, "id cannot be null");
        return new GroupId(id);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof GroupId && ((GroupId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
