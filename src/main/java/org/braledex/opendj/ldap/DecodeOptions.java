package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.Reject;

/** Options for decoding LDAP messages: the schema used to decode DNs (the core schema by default). */
public final class DecodeOptions {
    private Schema schema = Schema.getCoreSchema();

    /** Returns the schema used to decode DNs. */
    public Schema getSchema() {
        return schema;
    }

    /** Sets the schema used to decode DNs. */
    public DecodeOptions setSchema(final Schema schema) {
        Reject.ifNull(schema);
        this.schema = schema;
        return this;
    }
}
