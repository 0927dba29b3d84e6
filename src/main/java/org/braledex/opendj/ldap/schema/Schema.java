package org.braledex.opendj.ldap.schema;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An LDAP schema. Only the core schema exists; it knows the OIDs of the usual attribute types,
 * under their short and long names.
 */
public final class Schema {
    private static final Schema CORE_SCHEMA = new Schema(
            "2.5.4.3", "cn", "commonName",
            "2.5.4.4", "sn", "surname",
            "2.5.4.5", "serialNumber", null,
            "2.5.4.6", "c", "countryName",
            "2.5.4.7", "l", "localityName",
            "2.5.4.8", "st", "stateOrProvinceName",
            "2.5.4.9", "street", "streetAddress",
            "2.5.4.10", "o", "organizationName",
            "2.5.4.11", "ou", "organizationalUnitName",
            "2.5.4.12", "title", null,
            "0.9.2342.19200300.100.1.1", "uid", "userid",
            "0.9.2342.19200300.100.1.25", "dc", "domainComponent",
            "1.2.840.113549.1.9.1", "emailAddress", null);

    /** Lower-case names and OIDs to OIDs. */
    private final Map<String, String> oids = new HashMap<>();

    private Schema(final String... oidAndNames) {
        for (int i = 0; i < oidAndNames.length; i += 3) {
            final String oid = oidAndNames[i];
            oids.put(oid, oid);
            for (int j = i + 1; j < i + 3; j++) {
                if (oidAndNames[j] != null) {
                    oids.put(oidAndNames[j].toLowerCase(Locale.ROOT), oid);
                }
            }
        }
    }

    /**
     * Returns the core schema.
     *
     * @return The core schema.
     */
    public static Schema getCoreSchema() {
        return CORE_SCHEMA;
    }

    /**
     * Returns the OID of an attribute type known to this schema.
     *
     * @param nameOrOid
     *            The name (in any case) or OID of the attribute type.
     * @return The OID of the attribute type, or {@code null} if this schema does not know it.
     */
    public String getAttributeTypeOid(final String nameOrOid) {
        return oids.get(nameOrOid.toLowerCase(Locale.ROOT));
    }
}
