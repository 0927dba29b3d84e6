package org.braledex.opendj.security;

import com.braledex.opendj.ldap.CoreMessages;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.braledex.util.Consumer;
import org.braledex.util.Reject;

/**
 * This class offers utility methods to deal with SSL/TLS trust, by generating commonly used
 * {@link X509TrustManager trust managers} or creating them from already initialized
 * {@link KeyStore key stores}.
 */
public final class TrustManagers {

    /** Trust manager implementation that considers the peer as trusted in any case. */
    private static final class TrustAll extends X509ExtendedTrustManager {
        /** Singleton instance. */
        private static final TrustAll INSTANCE = new TrustAll();

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            // Trust always
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType,
                final Socket socket) {
            // Trust always
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType,
                final SSLEngine engine) {
            // Trust always
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            // Trust always
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType,
                final Socket socket) {
            // Trust always
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType,
                final SSLEngine engine) {
            // Trust always
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** Trust manager implementation that does not trust any X509 chain. */
    private static final class DistrustAll implements X509TrustManager {

        /** Singleton instance. */
        private static final DistrustAll INSTANCE = new DistrustAll();

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            throw new CertificateException();
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * A convenience variant of {@link X509TrustManager} which trusts a peer if one TrustManager
     * (added using the {@link TrustManagers#trustAny(List)} method) trusts it.
     */
    private static final class CompositeX509TrustManager extends X509ExtendedTrustManager {

        private final List<TrustManager> trustManagers;

        private CompositeX509TrustManager(final List<TrustManager> trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType)
                throws CertificateException {
            checkTrusted(tm -> tm.checkClientTrusted(x509Certificates, authType), X509TrustManager.class);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType)
                throws CertificateException {
            checkTrusted(tm -> tm.checkServerTrusted(x509Certificates, authType), X509TrustManager.class);
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType,
                                       final Socket socket) throws CertificateException {
            checkTrusted(tm -> tm.checkClientTrusted(x509Certificates, authType, socket),
                         X509ExtendedTrustManager.class);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType,
                                       final Socket socket) throws CertificateException {
            checkTrusted(tm -> tm.checkServerTrusted(x509Certificates, authType, socket),
                         X509ExtendedTrustManager.class);
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType,
                                       final SSLEngine sslEngine) throws CertificateException {
            checkTrusted(tm -> tm.checkClientTrusted(x509Certificates, authType, sslEngine),
                         X509ExtendedTrustManager.class);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType,
                                       final SSLEngine sslEngine) throws CertificateException {
            checkTrusted(tm -> tm.checkServerTrusted(x509Certificates, authType, sslEngine),
                         X509ExtendedTrustManager.class);
        }

        /**
         * @throws CertificateException if the chain is not trusted by any trust manager.
         */
        private <T extends X509TrustManager> void checkTrusted(final Consumer<T, CertificateException> checkFun,
                                                               final Class<T> clazz) throws CertificateException {
            if (trustManagers.isEmpty()) {
                throw new CertificateException(CoreMessages.ERR_NOT_TRUSTED_NO_TRUST_MANAGERS.toString());
            }
            CertificateException toThrow = null;
            for (final TrustManager trustManager : trustManagers) {
                try {
                    if (clazz.isAssignableFrom(trustManager.getClass())) {
                        checkFun.accept(clazz.cast(trustManager));
                        return;
                    }
                } catch (final CertificateException e) {
                    if (toThrow == null) {
                        toThrow = e;
                    }
                }
            }
            throw toThrow != null ? toThrow : new CertificateException(
                    CoreMessages.ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS.toString());
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            final Set<X509Certificate> certificates = Collections.newSetFromMap(new IdentityHashMap<>());
            for (final TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    certificates.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
                }
            }
            return certificates.toArray(new X509Certificate[0]);
        }
    }

    /**
     * Creates an {@link X509TrustManager} by loading a keystore file to perform certificate
     * validation. This method calls internally the
     * {@link javax.net.ssl.TrustManagerFactory#getInstance(String)} method using the algorithm
     * type returned by {@link javax.net.ssl.TrustManagerFactory#getDefaultAlgorithm()}.
     *
     * @param file
     *            The path to the keystore file.
     * @param password
     *            The password required to access the provided keystore.
     * @param type
     *            The keystore type.
     * @return A {@code javax.net.ssl.X509TrustManager} that performs certificate validation.
     * @throws GeneralSecurityException
     *             If the keystore could not be loaded or the trust manager could not be created.
     * @throws IOException
     *             If the keystore file could not be read.
     * @throws NullPointerException
     *             If the provided keystore file name is null.
     * @see #checkUsingKeyStore(java.security.KeyStore)
     */
    public static X509TrustManager checkUsingKeyStoreFile(final String file, final char[] password,
            final String type) throws GeneralSecurityException, IOException {
        Reject.ifNull(file);
        return checkUsingKeyStore(KeyManagers.loadKeyStore(file, password, type));
    }

    /**
     * Creates an {@link X509TrustManager} using a specified {@link KeyStore} to perform
     * certificate validation. The first {@link X509TrustManager} produced by a
     * {@link javax.net.ssl.TrustManagerFactory} using the default algorithm is returned.
     *
     * @param optionalKeyStore
     *            The {@code KeyStore} used to initialize the trust manager; may be null.
     * @return A {@code javax.net.ssl.X509TrustManager} that performs certificate validation.
     * @throws NoSuchAlgorithmException
     *             If no Provider supports a TrustManagerFactorySpi implementation for the default
     *             type.
     * @throws KeyStoreException
     *             If the trust manager factory could not be initialized with the keystore.
     * @see #checkUsingKeyStoreFile(String, char[], String)
     */
    public static X509TrustManager checkUsingKeyStore(final KeyStore optionalKeyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(optionalKeyStore);
        for (final TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Impossible, but compiler does not know.
        throw new NoSuchAlgorithmException();
    }

    /**
     * Returns a trust manager that trusts nothing.
     *
     * @return a trust manager that trusts nothing.
     */
    public static X509TrustManager distrustAll() {
        return DistrustAll.INSTANCE;
    }

    /**
     * Returns a trust manager that trusts everything.
     *
     * @return a trust manager that trusts everything.
     */
    public static X509ExtendedTrustManager trustAll() {
        return TrustAll.INSTANCE;
    }

    /**
     * Returns a trust manager based off underlying trust managers, capable to perform peer
     * authentication operations. This trust manager trusts a certificate chain if at least one of
     * the underlying trust managers has trusted it.
     *
     * @param trustManagers
     *            The list of trust managers.
     * @return a trust manager based off underlying trust managers.
     */
    public static X509ExtendedTrustManager trustAny(final List<TrustManager> trustManagers) {
        return new CompositeX509TrustManager(trustManagers);
    }

    private TrustManagers() {
        // Not used.
    }
}
