package org.braledex.opendj.security;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage;
import org.braledex.opendj.security.X509CertificateBuilder.KeyUsage;
import org.junit.jupiter.api.Test;

class X509CertificateBuilderTest {
    static final Instant NOT_BEFORE = Instant.parse("2025-01-01T00:00:00Z");
    static final Instant NOT_AFTER = Instant.parse("2051-01-02T03:04:05Z");
    static final String SUBJECT = "uid=u1+cn=Test Server,ou=Eng,dc=example,dc=com,c=US";

    /** A self-signed CA certificate for localhost, with a fresh RSA key. */
    static X509Certificate selfSigned(final String subject) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        return new X509CertificateBuilder()
                .signature(Signature.getInstance("SHA256withRSA"), "1.2.840.113549.1.1.11", keyPair.getPrivate())
                .validity(NOT_BEFORE, NOT_AFTER)
                .publicKey(keyPair.getPublic())
                .issuerDn(Dn.valueOf(subject))
                .subjectDn(Dn.valueOf(subject))
                .serialNumber(BigInteger.valueOf(1234567))
                .subjectAlternativeName(false, List.of("localhost", "*.example.com"))
                .keyUsage(true, EnumSet.of(KeyUsage.DIGITAL_SIGNATURE, KeyUsage.KEY_CERT_SIGN))
                .extendedKeyUsage(false, EnumSet.of(ExtendedKeyUsage.SERVER_AUTH, ExtendedKeyUsage.CLIENT_AUTH))
                .isCa()
                .build();
    }

    @Test
    void buildsSelfSignedCertificateThatTheJdkReadsBack() throws Exception {
        final X509Certificate built = selfSigned(SUBJECT);
        final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(built.getEncoded()));
        cert.verify(cert.getPublicKey());
        final X500Principal name = new X500Principal("CN=Test Server+UID=u1,OU=Eng,DC=example,DC=com,C=US");
        assertEquals(name, cert.getSubjectX500Principal());
        assertEquals(name, cert.getIssuerX500Principal());
        assertEquals(3, cert.getVersion());
        assertEquals("1.2.840.113549.1.1.11", cert.getSigAlgOID());
        assertEquals(BigInteger.valueOf(1234567), cert.getSerialNumber());
        assertEquals(Date.from(NOT_BEFORE), cert.getNotBefore());
        assertEquals(Date.from(NOT_AFTER), cert.getNotAfter());
        // Before 2050 a UTCTime, after it a GeneralizedTime.
        final String der = new String(cert.getEncoded(), ISO_8859_1);
        assertTrue(der.contains("\u0017\r250101000000Z\u0018\u000f20510102030405Z"));
        assertEquals(List.of(List.of(2, "localhost"), List.of(2, "*.example.com")),
                List.copyOf(cert.getSubjectAlternativeNames()));
        final boolean[] keyUsage = cert.getKeyUsage();
        for (int i = 0; i < keyUsage.length; i++) {
            assertEquals(i == 0 || i == 5, keyUsage[i], "key usage bit " + i);
        }
        assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"), cert.getExtendedKeyUsage());
        assertEquals(Integer.MAX_VALUE, cert.getBasicConstraints());
        assertTrue(cert.getCriticalExtensionOIDs().containsAll(List.of("2.5.29.15", "2.5.29.19")));
        assertFalse(cert.getCriticalExtensionOIDs().contains("2.5.29.17"));
    }

    @Test
    void invalidDnsNameIsRefusedWithTheBundleText() {
        final String text = ResourceBundle.getBundle("com.braledex.opendj.security.security")
                .getString("ERR_DNS_NAME_INVALID");
        final LocalizedIllegalArgumentException e = assertThrows(LocalizedIllegalArgumentException.class,
                () -> new X509CertificateBuilder().subjectAlternativeName(false, List.of("ok.com", "bad_name!")));
        assertEquals(String.format(text, "bad_name!"), e.getMessage());
    }

    @Test
    void buildBeforeMandatoryCallsNamesThem() throws Exception {
        final KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final Exception e = assertThrows(IllegalArgumentException.class,
                () -> new X509CertificateBuilder().publicKey(keyPair.getPublic())
                                                   .serialNumber(BigInteger.TEN).build());
        assertTrue(e.getMessage().endsWith(": [signature, validity, issuerDn, subjectDn]"), e.getMessage());
    }
}
