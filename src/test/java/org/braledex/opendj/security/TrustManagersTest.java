/*
 * Checks the trust managers built by TrustManagers: one loaded from a PKCS12 key store file, the
 * trustAny combination, and the trustAll and distrustAll extremes. setUp runs once before every
 * test, creating two self-signed certificates, storing only the first in a key store written under
 * a JUnit temporary directory, and loading that file into the shared fromFile manager that the
 * tests reuse. Each check passes by returning normally and fails by throwing CertificateException.
 */
package org.braledex.opendj.security;

import static org.braledex.opendj.security.TrustManagers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.ResourceBundle;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustManagersTest {
    private static final String AUTH_TYPE = "ECDHE_RSA";
    private static X509Certificate[] trusted;
    private static X509Certificate[] other;
    private static X509TrustManager fromFile;

    @BeforeAll
    static void setUp(@TempDir final Path dir) throws Exception {
        trusted = new X509Certificate[] { X509CertificateBuilderTest.selfSigned("cn=trusted,o=Example") };
        other = new X509Certificate[] { X509CertificateBuilderTest.selfSigned("cn=other,o=Example") };
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before entries can be set; loading from a null stream starts
        // it empty.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", trusted[0]);
        final String file = dir.resolve("trust.p12").toString();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, "secret".toCharArray());
        }
        // The password must match the one used to store the file, or the key store cannot be read
        // back.
        fromFile = checkUsingKeyStoreFile(file, "secret".toCharArray(), null);
    }

    @Test
    void keyStoreFileTrustsItsCertificateOnly() throws Exception {
        fromFile.checkServerTrusted(trusted, AUTH_TYPE);
        fromFile.checkClientTrusted(trusted, AUTH_TYPE);
        // The other certificate was never put in the key store, so this chain is rejected.
        assertThrows(CertificateException.class, () -> fromFile.checkServerTrusted(other, AUTH_TYPE));
    }

    @Test
    void trustAnyTrustsWhenOneMemberTrusts() throws Exception {
        // The rejecting member comes first here and last in the next line, so trust is granted
        // whichever position the accepting member holds.
        trustAny(List.of(distrustAll(), fromFile)).checkServerTrusted(trusted, AUTH_TYPE);
        // fromFile rejects other, so this passes only because trustAny goes on to trustAll after a
        // member throws.
        trustAny(List.of(fromFile, trustAll())).checkClientTrusted(other, AUTH_TYPE);
    }

    @Test
    void trustAnyFailsWithTheFirstMembersError() {
        final CertificateException first = new CertificateException("first");
        final X509TrustManager all = trustAny(List.of(failing(first), failing(new CertificateException())));
        // assertSame requires the very instance thrown by the first member, not the second
        // member's error or a new wrapping exception.
        assertSame(first, assertThrows(CertificateException.class, () -> all.checkServerTrusted(other, AUTH_TYPE)));
    }

    @Test
    void trustAnyOfNothingFailsWithTheBundleText() {
        final String text = ResourceBundle.getBundle("com.braledex.opendj.ldap.core")
                .getString("ERR_NOT_TRUSTED_NO_TRUST_MANAGERS");
        final Exception e = assertThrows(CertificateException.class,
                () -> trustAny(List.<TrustManager>of()).checkServerTrusted(trusted, AUTH_TYPE));
        assertEquals(text, e.getMessage());
    }

    @Test
    void distrustAllRejectsAndTrustAllAccepts() throws Exception {
        assertThrows(CertificateException.class, () -> distrustAll().checkServerTrusted(trusted, AUTH_TYPE));
        assertThrows(CertificateException.class, () -> distrustAll().checkClientTrusted(trusted, AUTH_TYPE));
        trustAll().checkServerTrusted(other, AUTH_TYPE);
        trustAll().checkClientTrusted(other, AUTH_TYPE);
    }

    /**
     * Both checks throw the given instance, which lets a test tell which member's error surfaced.
     */
    private static X509TrustManager failing(final CertificateException error) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                throw error;
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                throw error;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
