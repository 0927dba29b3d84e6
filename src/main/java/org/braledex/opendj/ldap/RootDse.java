package org.braledex.opendj.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.braledex.opendj.ldap.messages.Requests;

/** The root DSE of a directory server: the entry of the empty DN. */
public final class RootDse {
    private final Collection<Dn> namingContexts;

    private RootDse(final Collection<Dn> namingContexts) {
        this.namingContexts = namingContexts;
    }

    /**
     * Reads the root DSE of the server of the given connection.
     *
     * @param connection the connection
     * @return the root DSE
     * @throws LdapException if the root DSE could not be read
     */
    public static RootDse readRootDse(final Connection connection) throws LdapException {
        final List<Entry> entries = new ArrayList<>();
        connection.search(Requests.newSearchRequest("", SearchScope.BASE_OBJECT, "(objectClass=*)", "namingContexts"),
                entries);
        return new RootDse(entries.isEmpty()
                ? Set.of()
                : entries.get(0).parseAttribute("namingContexts").asSetOfString(Dn::valueOf));
    }

    /**
     * Returns the naming contexts of the server.
     *
     * @return the base DNs of the naming contexts
     */
    public Collection<Dn> getNamingContexts() {
        return namingContexts;
    }
}
