package org.braledex.opendj.ldap;

/** A factory of blocking LDAP connections. */
public interface ConnectionFactory extends AutoCloseable {
    /**
     * Opens a connection.
     *
     * @return the connection
     * @throws LdapException if the connection could not be opened
     */
    Connection getConnection() throws LdapException;

    /** Releases the resources of this factory. */
    @Override
    void close();
}
