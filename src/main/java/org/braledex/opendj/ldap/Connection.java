package org.braledex.opendj.ldap;

import java.util.Collection;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/** A blocking LDAP connection. */
public interface Connection extends AutoCloseable {
    /**
     * Authenticates this connection.
     *
     * @param request the bind request
     * @return the successful bind result
     * @throws LdapException if the bind failed
     */
    BindResult bind(BindRequest request) throws LdapException;

    /**
     * Searches the directory, adding the entries found to the given collection.
     *
     * @param request the search request
     * @param entries the collection the entries are added to
     * @return the successful search result
     * @throws LdapException if the search failed
     */
    Result search(SearchRequest request, Collection<? super SearchResultEntry> entries) throws LdapException;

    /** Closes this connection. */
    @Override
    void close();
}
