package org.braledex.opendj.ldap.messages;

/** The protocol operation of an LDAP message: a {@link Request} or a {@link Response}. */
public interface ProtocolOp {
}
