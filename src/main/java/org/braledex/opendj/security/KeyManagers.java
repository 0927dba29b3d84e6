package org.braledex.opendj.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** This class offers utility methods to deal with key stores and key managers. */
public final class KeyManagers {

    private KeyManagers() {
        // Not used.
    }

    /**
     * Loads a key store from a file.
     *
     * @param file
     *            The path to the key store file.
     * @param password
     *            The password of the key store; may be null.
     * @param type
     *            The key store type, or null for {@link KeyStore#getDefaultType()}.
     * @return The loaded key store.
     * @throws GeneralSecurityException
     *             If the key store type is unknown or the key store cannot be loaded.
     * @throws IOException
     *             If the file cannot be read or its content is not a key store of that type.
     */
    public static KeyStore loadKeyStore(final String file, final char[] password, final String type)
            throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }
}
