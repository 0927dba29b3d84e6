/*
 * Checks Dn parsing, string form, equality and hierarchy through JUnit tests. Each test builds
 * values with Dn.valueOf and then asserts on their RDNs, AVA values, toString output, parents and
 * subordinate checks. A parameterized test feeds malformed strings that must be rejected with
 * LocalizedIllegalArgumentException.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.*;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DnTest {

    /**
     * Reads the string value of AVA number ava inside RDN number rdn. Both indexes are zero-based,
     * and RDN 0 is the leftmost one in the string form.
     */
    private static String value(final Dn dn, final int rdn, final int ava) {
        return dn.getRdns().get(rdn).getAvas().get(ava).getValue().toString();
    }

    @Test
    void parsesEscapesHexValuesAndMultiValuedRdns() {
        // The input mixes an escaped comma, the hex escapes \2B and \C3\A9, an escaped trailing
        // space, the hex value #4869, a space before a comma and a semicolon used as an RDN
        // separator.
        final Dn dn = Dn.valueOf("cn=Smith\\, John\\2B\\C3\\A9\\ +uid=#4869 , ou=a\\=b;dc=com");
        assertEquals(3, dn.size());
        assertEquals(2, dn.getRdns().get(0).getAvas().size());
        // Hex escapes decode to bytes read as UTF-8, so \2B gives '+' and the pair \C3\A9 gives
        // the single character U+00E9. The escaped final space is kept.
        assertEquals("Smith, John+\u00e9 ", value(dn, 0, 0));
        assertEquals("Hi", value(dn, 0, 1));
        assertEquals("a=b", value(dn, 1, 0));
        // On output, the comma, the plus and the trailing space are escaped again, but the equals
        // sign inside a value is not. The #4869 form is kept, and the semicolon becomes a comma.
        assertEquals("cn=Smith\\, John\\+\u00e9\\ +uid=#4869,ou=a=b,dc=com", dn.toString());
        assertEquals(dn, Dn.valueOf(dn.toString()));
        // Unescaped leading and trailing spaces around a value are trimmed.
        assertEquals("a", value(Dn.valueOf("cn=  a  "), 0, 0));
        assertTrue(Dn.valueOf(" ").isEmpty());
    }

    @Test
    void equalityIgnoresCaseRedundantSpacesAvaOrderAndTypeAliases() {
        final Dn dn = Dn.valueOf("cn=john smith+uid=js,dc=example,dc=com");
        final Dn same = Dn.valueOf("UID=JS + commonName = John   Smith , DC=Example;dc=COM");
        assertEquals(dn, same);
        assertEquals(dn.hashCode(), same.hashCode());
        assertEquals(Dn.valueOf("cn=x"), Dn.valueOf("2.5.4.3=X"));
        assertNotEquals(dn, Dn.valueOf("cn=john smith+uid=js,dc=example,dc=org"));
        // An escaped comma stays inside one value, so one RDN never equals two RDNs.
        assertNotEquals(Dn.valueOf("cn=a\\,b"), Dn.valueOf("cn=a,cn=b"));
    }

    @Test
    void parentsAndSubordinates() {
        final Dn dn = Dn.valueOf("uid=a,ou=people,dc=example,dc=com");
        final Dn base = Dn.valueOf("dc=example,dc=com");
        assertEquals(Dn.valueOf("ou=people,dc=example,dc=com"), dn.parent());
        assertEquals(base, dn.parent(2));
        // parent(0) returns the very same instance.
        assertSame(dn, dn.parent(0));
        // There are four RDNs, so parent(4) strips them all and gives the empty DN, while
        // parent(5) goes past the root and gives null.
        assertEquals(Dn.emptyDn(), dn.parent(4));
        assertNull(dn.parent(5));
        assertNull(Dn.emptyDn().parent());
        assertEquals(3, dn.parent().size());
        assertTrue(dn.isSubordinateOrEqualTo(base));
        assertTrue(base.isSubordinateOrEqualTo(base));
        // The empty DN is an ancestor of every DN.
        assertTrue(base.isSubordinateOrEqualTo(Dn.emptyDn()));
        assertFalse(base.isSubordinateOrEqualTo(dn));
        assertFalse(dn.isSubordinateOrEqualTo(Dn.valueOf("dc=example,dc=org")));
    }

    /**
     * Each string breaks one rule: a missing '=', an empty type, an empty or trailing RDN, a
     * dangling '+', a trailing backslash, a bad hex escape, bad hex digits, an odd count of hex
     * digits, a quoted value, a malformed OID, a space in the type or an unescaped '<'.
     */
    @ParameterizedTest
    @ValueSource(strings = { "cn", "=x", "cn=a,", "cn=a,,dc=b", "cn=a+", "cn=a\\", "cn=a\\zz", "cn=#zz",
        "cn=#414", "cn=\"q\"", "1..2=x", "c n=x", "cn=a<b" })
    void badDnIsRefused(final String dn) {
        assertThrows(LocalizedIllegalArgumentException.class, () -> Dn.valueOf(dn));
    }
}
