/*
 * Checks the model types without any network: Filter parsing and printing, AddressMask matching,
 * and how result codes map to LdapException subclasses. Each case runs one string or CSV row
 * through a static factory, then checks the returned object or the exception thrown.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import org.braledex.opendj.ldap.messages.Responses;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

@Timeout(5)
class ModelTest {
    @ParameterizedTest
    @ValueSource(strings = { "(&(cn=a)(|(sn>=b)(sn<=c))(!(uid~=d)))", "(cn=*)", "(cn=a*b*c)", "(cn=*b*)", "(cn=a*)",
        "(cn=*z)", "(cn:dn:2.5.13.5:=x)", "(:dn:2.5.13.5:=x)", "(cn:=x)", "(cn;lang-en=\\2a\\28\\29\\5c\\00)", "(&)", "(|)" })
    void filterStringsSurviveValueOfAndToString(final String filter) {
        // Each string is already in printed form, so valueOf followed by toString must give it
        // back unchanged, hex escapes and the empty (&) and (|) included.
        assertEquals(filter, Filter.valueOf(filter).toString());
    }

    @Test
    void filterParts() {
        // The spaces around the outer parentheses show that surrounding blanks are accepted.
        final Filter and = Filter.valueOf(" (&(objectClass=person)(cn=a*b*c*d)(cn:dn:rule:=\\c3\\a9)(x=é)) ");
        assertEquals(Filter.Type.AND, and.getType());
        final Filter sub = and.getSubFilters().get(1);
        // For a*b*c*d the first piece is the initial, the last piece is the final, and b and c
        // form the any list.
        assertEquals(List.of(Filter.Type.SUBSTRINGS, "a", "[b, c]", "d"), List.of(sub.getType(),
                sub.getSubInitial().toString(), sub.getSubAny().toString(), sub.getSubFinal().toString()));
        final Filter ext = and.getSubFilters().get(2);
        // The escaped bytes \c3\a9 decode to é, and the :dn: marker sets dnAttributes.
        assertEquals(List.of("cn", "rule", "é", true), List.of(ext.getAttributeDescription(), ext.getMatchingRule(),
                ext.getAssertionValue().toString(), ext.getDnAttributes()));
        // Printing escapes the literal é as its two UTF-8 bytes.
        assertEquals("(x=\\c3\\a9)", and.getSubFilters().get(3).toString());
        // The integer 389 prints in decimal, and a * inside an equality value is escaped as \2a
        // rather than kept as a wildcard.
        assertEquals("(|(port=389)(cn=a\\2a))", Filter.or(Filter.equality("port", 389), Filter.equality("cn", "a*"))
                .toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "", "(cn=a", "cn=a", "(cn=a)(x=y)", "(!(a=b)(c=d))", "(!)", "(cn=\\zz)", "(cn=\\2)", "(=a)",
        "(cn=a**b)", "((cn=a))", "(c n=a)", "(cn=a(b)", "(:=x)", "(cn:x:y:=z)", "(&(a=b)" })
    void badFiltersAreRefused(final String filter) {
        assertThrows(IllegalArgumentException.class, () -> Filter.valueOf(filter));
    }

    @ParameterizedTest
    @CsvSource({ "10.0.0.0/8,10.1.2.3,true", "10.0.0.0/8,11.0.0.1,false", "10.0.0.0/12,10.15.255.255,true",
        "10.0.0.0/12,10.16.0.0,false", "192.168.1.10,192.168.1.10,true", "192.168.1.10,192.168.1.11,false",
        "0.0.0.0/0,1.2.3.4,true", "::1,::1,true", "::1,127.0.0.1,false", "2001:db8::/32,2001:db8:1::5,true",
        "[2001:db8::]/33,2001:db8:8000::,false", "2001:db8::/32,2001:db9::,false", "10.0.0.0/8,::a00:1,false" })
    void addressMasksMatchAddressesAndBlocks(final String mask, final String address, final boolean matches)
            throws IOException {
        final InetAddress inetAddress = InetAddress.getByName(address);
        assertEquals(matches, AddressMask.valueOf(mask).matches(inetAddress));
        assertEquals(matches, AddressMask.matchesAny(List.of(AddressMask.valueOf("1.1.1.1"), AddressMask.valueOf(mask)),
                inetAddress));
    }

    @ParameterizedTest
    @ValueSource(strings = { "10.0.0.0/33", "10.0.0/8", "host.example", "10.0.0.0/x", "::1/129", "" })
    void badAddressMasksAreRefused(final String mask) {
        assertThrows(IllegalArgumentException.class, () -> AddressMask.valueOf(mask));
    }

    @ParameterizedTest
    @CsvSource({ "CLIENT_SIDE_SERVER_DOWN,ConnectionException", "CLIENT_SIDE_CONNECT_ERROR,ConnectionException",
        "NO_SUCH_OBJECT,EntryNotFoundException", "CLIENT_SIDE_NO_RESULTS_RETURNED,EntryNotFoundException",
        "BUSY,LdapException", "OTHER,LdapException" })
    void ldapExceptionsAreOfTheResultCodesSubclass(final ResultCode rc, final String type) {
        // The subclass follows the result code. Server-down and connect errors give
        // ConnectionException, no-such-object and no-results give EntryNotFoundException, and the
        // rest give the base class.
        final LdapException e = LdapException.newLdapException(rc, "msg");
        assertEquals(type, e.getClass().getSimpleName());
        assertEquals(List.of(rc, "msg"), List.of(e.getResultCode(), e.getResult().getDiagnosticMessage()));
        // An LdapException that is passed in comes back as the same instance.
        assertSame(e, LdapException.newLdapException(e));
    }

    @Test
    void throwablesBecomeLdapExceptionsAndResultCodes() {
        final IOException io = new IOException("gone");
        final LdapException e = LdapException.newLdapException(io);
        assertTrue(e instanceof ConnectionException);
        assertEquals(List.of(ResultCode.CLIENT_SIDE_SERVER_DOWN, "gone", io),
                List.of(e.getResultCode(), e.getResult().getDiagnosticMessage(), e.getCause()));
        // A throwable with no specific mapping, here IllegalStateException, gives OTHER.
        assertEquals(ResultCode.OTHER, LdapException.newLdapException(new IllegalStateException()).getResultCode());
        for (final ResultCode rc : ResultCode.values()) {
            assertSame(rc, ResultCode.valueOf(rc.intValue()));
            // Only these four codes make a Result report success.
            assertEquals(List.of("SUCCESS", "COMPARE_FALSE", "COMPARE_TRUE", "SASL_BIND_IN_PROGRESS").contains(rc.name()),
                    Responses.newResult(rc).isSuccess(), rc.name());
            assertEquals(rc.intValue() >= 81 && rc.intValue() <= 99, rc.isClientError(), rc.name());
        }
        // An unknown integer maps to OTHER instead of failing.
        assertEquals(ResultCode.OTHER, ResultCode.valueOf(1000));
        assertTrue(ResultCode.BUSY.isTransientError());
        assertFalse(ResultCode.NO_SUCH_OBJECT.isTransientError());
    }
}
