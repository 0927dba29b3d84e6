package org.braledex.opendj.io;

import org.braledex.opendj.ldap.DecodeOptions;

/** Factories of the LDAP message codec (RFC 4511) over ASN.1 BER readers and writers. */
public final class Ldap {
    private Ldap() {
    }

    /** Returns a reader of LDAP messages from the ASN.1 reader; DNs are decoded with the options' schema. */
    public static LdapReader getReader(final Asn1Reader reader, final DecodeOptions options) {
        return new LdapReader(reader, options);
    }

    /** Returns a writer of LDAP messages to the ASN.1 writer; for LDAPv2 ({@code ldapVersion} 2) no controls are written. */
    public static LdapWriter getWriter(final Asn1Writer writer, final int ldapVersion) {
        return new LdapWriter(writer, ldapVersion);
    }
}
