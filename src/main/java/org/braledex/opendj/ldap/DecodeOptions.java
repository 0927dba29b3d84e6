package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.schema.Schema;

/** Options for decoding LDAP messages: the schema used to decode DNs (the core schema by default). */
public final class DecodeOptions {
    private final Schema schema = Schema.getCoreSchema();

    /** Returns the schema used to decode DNs. */
    public Schema getSchema() {
        return schema;
    }
}
