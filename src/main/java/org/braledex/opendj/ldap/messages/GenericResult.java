package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;

/** A result that is not of a more specific kind (search done, modify, add, delete, modify DN). */
final class GenericResult extends AbstractResult<Result> {
    GenericResult(final ResultCode resultCode) {
        super(resultCode);
    }
}
