package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;

/** The result of a compare request: COMPARE_TRUE, COMPARE_FALSE or an error. */
public final class CompareResult extends AbstractResult<CompareResult> {
    CompareResult(final ResultCode resultCode) {
        super(resultCode);
    }
}
