package org.braledex.opendj.security;

import com.braledex.opendj.security.SecurityMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.io.Asn1Tag;
import org.braledex.opendj.io.Asn1Writer;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.Dn;
import org.braledex.util.Consumer;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Builds an X509v3 certificate.
 */
public final class X509CertificateBuilder {
    @VisibleForTesting
    static final String SUBJECT_ALTERNATIVE_NAME_OID = "2.5.29.17";
    @VisibleForTesting
    static final String BASIC_CONSTRAINTS_OID = "2.5.29.19";
    @VisibleForTesting
    static final String KEY_USAGE_OID = "2.5.29.15";
    @VisibleForTesting
    static final String EXTENDED_KEY_USAGE_OID = "2.5.29.37";
    private static final byte ALT_NAME_DNS_NAME_TAG = Asn1Tag.contextSpecific().number(2);
    private static final String OPTIONAL_STAR_DOT = "(\\*\\.)?";
    private static final String DNS_LABEL = "(([a-zA-Z0-9])+|([a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]))";
    private static final String OPTIONAL_SUBSEQUENT_LABELS = "(\\." + DNS_LABEL + ")*";
    private static final Pattern DNS_NAME_PATTERN =
            Pattern.compile(OPTIONAL_STAR_DOT + DNS_LABEL + OPTIONAL_SUBSEQUENT_LABELS);
    private static final int VERSION_3 = 2;
    private static final Instant RFC5280_CUTOVER = Instant.parse("2050-01-01T00:00:00Z");
    /** A certificate factory used to produce X.509 certificates from their encoded form. */
    private static final CertificateFactory CERTIFICATE_FACTORY;
    static {
        try {
            CERTIFICATE_FACTORY = CertificateFactory.getInstance("X.509");
        } catch (CertificateException impossible) {
            throw new RuntimeException(impossible);
        }
    }

    private enum MandatoryMethods {
        // Methods are listed in logical order for error messages.
        SIGNATURE("signature"), VALIDITY("validity"), PUBLIC_KEY("publicKey"), ISSUER_DN(
                "issuerDn"), SUBJECT_DN("subjectDn"), SERIAL_NUMBER("serialNumber");

        private final String methodName;

        private MandatoryMethods(final String methodName) {
            this.methodName = methodName;
        }

        @Override
        public String toString() {
            return methodName;
        }
    }

    private final List<CertificateExtension> extensions = new ArrayList<>();
    private final EnumSet<MandatoryMethods> missingCalls = EnumSet.allOf(MandatoryMethods.class);
    private PrivateKey privateKey;
    private Signature signatureAlgorithm;
    private String signatureAlgorithmOid;
    private PublicKey publicKey;
    private Instant notBefore;
    private Instant notAfter;
    private Dn subjectDn;
    private Dn issuerDn;
    private BigInteger serialNumber;
    private SecureRandom random;

    /**
     * Specifies the signature algorithm used to sign the certificate.
     * <p>
     * The algorithm identifier is written using the provided OID, followed by the parameters
     * returned by {@link Signature#getParameters()} when there are any.
     *
     * @param signatureAlgorithm
     *            The {@link Signature} used to sign the certificate.
     * @param algorithmOid
     *            The OID of the signature algorithm.
     * @param privateKey
     *            The {@link PrivateKey} used to sign the certificate.
     * @return This certificate builder.
     */
    public X509CertificateBuilder signature(final Signature signatureAlgorithm,
                                            final String algorithmOid,
                                            final PrivateKey privateKey) {
        return signature(signatureAlgorithm, algorithmOid, privateKey, new SecureRandom());
    }

    /**
     * Specifies the signature algorithm used to sign the certificate.
     * <p>
     * The algorithm identifier is written using the provided OID, followed by the parameters
     * returned by {@link Signature#getParameters()} when there are any.
     *
     * @param signatureAlgorithm
     *            The {@link Signature} used to sign the certificate.
     * @param algorithmOid
     *            The OID of the signature algorithm.
     * @param privateKey
     *            The {@link PrivateKey} used to sign the certificate.
     * @param random
     *            The {@link SecureRandom} used to sign the certificate.
     * @return This certificate builder.
     */
    public X509CertificateBuilder signature(final Signature signatureAlgorithm,
                                            final String algorithmOid,
                                            final PrivateKey privateKey,
                                            final SecureRandom random) {
        Reject.ifNull(signatureAlgorithm, "signatureAlgorithm cannot be null");
        Reject.ifNull(algorithmOid, "algorithmOid cannot be null");
        Reject.ifNull(privateKey, "privateKey cannot be null");
        missingCalls.remove(MandatoryMethods.SIGNATURE);
        this.signatureAlgorithm = signatureAlgorithm;
        this.signatureAlgorithmOid = algorithmOid;
        this.privateKey = privateKey;
        this.random = random;
        return this;
    }

    /**
     * Sets the validity period of the certificate.
     *
     * @param notBefore
     *            The date at which the certificate becomes valid.
     * @param notAfter
     *            The date after which the certificate becomes invalid.
     * @return This certificate builder.
     */
    public X509CertificateBuilder validity(final Instant notBefore, final Instant notAfter) {
        Reject.ifNull(notBefore, "notBefore cannot be null");
        Reject.ifNull(notAfter, "notAfter cannot be null");
        Reject.ifTrue(notAfter.isBefore(notBefore), "notAfter cannot be earlier than notBefore");
        missingCalls.remove(MandatoryMethods.VALIDITY);
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        return this;
    }

    /**
     * Specifies the public key contained by the certificate.
     *
     * @param publicKey
     *            The certificate public key.
     * @return This certificate builder.
     */
    public X509CertificateBuilder publicKey(final PublicKey publicKey) {
        Reject.ifNull(publicKey, "publicKey cannot be null");
        missingCalls.remove(MandatoryMethods.PUBLIC_KEY);
        this.publicKey = publicKey;
        return this;
    }

    /**
     * Specifies the issuer Distinguished Name.
     *
     * @param issuerDn
     *            The Distinguished Name of the certificate issuer.
     * @return This certificate builder.
     */
    public X509CertificateBuilder issuerDn(final Dn issuerDn) {
        Reject.ifNull(issuerDn, "issuerDn cannot be null");
        missingCalls.remove(MandatoryMethods.ISSUER_DN);
        this.issuerDn = issuerDn;
        return this;
    }

    /**
     * Specifies the subject Distinguished Name.
     *
     * @param subjectDn
     *            The Distinguished Name of the certificate subject.
     * @return This certificate builder.
     */
    public X509CertificateBuilder subjectDn(final Dn subjectDn) {
        Reject.ifNull(subjectDn, "subjectDn cannot be null");
        missingCalls.remove(MandatoryMethods.SUBJECT_DN);
        this.subjectDn = subjectDn;
        return this;
    }

    /**
     * Specifies the serial number of the certificate.
     *
     * @param serialNumber
     *            The unique serial number of the certificate.
     * @return This certificate builder.
     */
    public X509CertificateBuilder serialNumber(final BigInteger serialNumber) {
        Reject.ifNull(serialNumber, "serialNumber cannot be null");
        Reject.ifTrue(serialNumber.signum() < 1, "The serial number must be positive");
        // The encoded serial number is limited to 20 octets.
        Reject.ifTrue(serialNumber.toByteArray().length > 20, "Serial number cannot be longer than 20 bytes");
        missingCalls.remove(MandatoryMethods.SERIAL_NUMBER);
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * Specifies that this certificate is a certificate authority.
     *
     * @return This certificate builder.
     */
    public X509CertificateBuilder isCa() {
        // Critical basic constraints extension with cA set to true.
        extensions.add(new CertificateExtension(true, BASIC_CONSTRAINTS_OID,
                writer -> writer.writeStartSequence().writeBoolean(true)
                        .writeEndSequence()));
        return this;
    }

    /**
     * Specifies the "Subject Alternative Name" (a.k.a. SAN) extension of the certificate.
     * <p>
     * Only 'dNSName' alternative names are supported. Nothing is added if the collection is empty.
     *
     * @param isCritical
     *            true if the certificate extension is marked as critical, false otherwise.
     * @param dnsNames
     *            the list of dnsName alternative names
     * @return This certificate builder.
     * @throws LocalizedIllegalArgumentException
     *             If one of the DNS names is invalid.
     */
    public X509CertificateBuilder subjectAlternativeName(final boolean isCritical,
                                                         final Collection<String> dnsNames)
                                                         throws LocalizedIllegalArgumentException {
        if (dnsNames.isEmpty()) {
            return this;
        }
        for (final String dnsName : dnsNames) {
            if (!DNS_NAME_PATTERN.matcher(dnsName).matches()) {
                throw new LocalizedIllegalArgumentException(SecurityMessages.ERR_DNS_NAME_INVALID.get(dnsName));
            }
        }
        extensions.add(new CertificateExtension(isCritical, SUBJECT_ALTERNATIVE_NAME_OID, writer -> {
            writer.writeStartSequence();
            for (final String dnsName : dnsNames) {
                writer.writeOctetString(ALT_NAME_DNS_NAME_TAG, dnsName.getBytes(StandardCharsets.US_ASCII));
            }
            writer.writeEndSequence();
        }));
        return this;
    }

    /** All possible Key Usages for a certificate. */
    public enum KeyUsage {
        /** 0 - The certificate can be used to check digital signatures. */
        DIGITAL_SIGNATURE,
        /** 1 - The certificate can be used to check non-repudable signatures. */
        NON_REPUDIATION,
        /**
         * 2 - The certificate can be used encrypt keys.
         * @see javax.crypto.CipherSpi#engineWrap
         */
        KEY_ENCIPHERMENT,
        /** 3 - The certificate can be used to encrypt data. */
        DATA_ENCIPHERMENT,
        /** 4 - The certificate can be used in key agreements. */
        KEY_AGREEMENT,
        /** 5 - The certificate can be used to sign X509 certificates. */
        KEY_CERT_SIGN,
        /** 6 - The certificate can be used to sign Certificate Revocation Lists. */
        CRL_SIGN,
        /**
         * 7 - The certificate can only be used to encipher data while performing key agreement.
         * @see java.security.KeyAgreement
         */
        ENCIPHER_ONLY,
        /**
         * 8 - The certificate can only be used to decipher data while performing key agreement.
         * @see java.security.KeyAgreement
         */
        DECIPHER_ONLY,
    }

    /**
     * Specifies the "Key Usage" extension of the certificate. This extension defines the purpose
     * (e.g., encipherment, signature, certificate signing) of the key contained in the certificate.
     * Nothing is added if the set is empty.
     *
     * @param isCritical
     *            true if the certificate extension is marked as critical, false otherwise.
     * @param keyUsages
     *            the key usages, each one setting the bit at its ordinal.
     * @return This certificate builder.
     */
    public X509CertificateBuilder keyUsage(final boolean isCritical, final EnumSet<KeyUsage> keyUsages) {
        if (keyUsages.isEmpty()) {
            return this;
        }
        extensions.add(new CertificateExtension(isCritical, KEY_USAGE_OID, writer -> {
            final BitSet bitSet = new BitSet();
            for (final KeyUsage keyUsage : keyUsages) {
                bitSet.set(keyUsage.ordinal());
            }
            writer.writeBitString(bitSet);
        }));
        return this;
    }

    /** Extended Key Usage. */
    public enum ExtendedKeyUsage {
        /** SSL/TLS server authentication. */
        SERVER_AUTH("1.3.6.1.5.5.7.3.1"),
        /** SSL/TLS client authentication. */
        CLIENT_AUTH("1.3.6.1.5.5.7.3.2"),
        /** Signing of downloadable executable code. */
        CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
        /** The certificate can be used to sign e-mailed MIME objects. */
        EMAIL_PROTECTION("1.3.6.1.5.5.7.3.4"),
        /** Binding the hash of an object to a timestamp. */
        TIME_STAMPING("1.3.6.1.5.5.7.3.8"),
        /** Signing OCSP responses. */
        OCSPS_SIGNING("1.3.6.1.5.5.7.3.9"),
        /** Certificate used by a writable replica instance. */
        BRALEDEX_WRITABLE_REPLICA("1.3.6.1.4.1.36733.2.1.10.1");

        private final String oid;

        ExtendedKeyUsage(final String oid) {
            this.oid = oid;
        }
    }

    /**
     * Specifies the "Extended Key Usage" extension of the certificate. This extension further
     * narrows the applications in which the public key may be used. Nothing is added if the set is
     * empty.
     *
     * @param isCritical
     *            true if the certificate extension is marked as critical, false otherwise.
     * @param extendedKeyUsages
     *            a list of key usages.
     * @return This certificate builder.
     */
    public X509CertificateBuilder extendedKeyUsage(final boolean isCritical,
                                                   final EnumSet<ExtendedKeyUsage> extendedKeyUsages) {
        if (extendedKeyUsages.isEmpty()) {
            return this;
        }
        extensions.add(new CertificateExtension(isCritical, EXTENDED_KEY_USAGE_OID, writer -> {
            writer.writeStartSequence();
            for (final ExtendedKeyUsage extendedKeyUsage : extendedKeyUsages) {
                writer.writeObjectIdentifier(extendedKeyUsage.oid);
            }
            writer.writeEndSequence();
        }));
        return this;
    }

    /**
     * Builds the certificate using the specified parameters.
     *
     * @return The generated certificate.
     * @throws InvalidKeyException
     *             If the private key provided by a call to {@link #signature} is invalid.
     * @throws SignatureException
     *             If an error occurs while producing the digital signature.
     */
    public X509Certificate build() throws InvalidKeyException, SignatureException {
        Reject.unless(missingCalls.isEmpty(),
            "The certificate cannot be built as the following methods have not been called: " + missingCalls);

        final byte[] tbsCertificate = encodeTbsCertificate();

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (final Asn1Writer writer = Asn1.getWriter(out)) {
            writer.writeStartSequence();
            writer.writeAsn1Element(tbsCertificate);
            writeSignatureAlgorithm(writer);
            writer.writeBitString(sign(tbsCertificate, random));
            writer.writeEndSequence();
        } catch (IOException impossible) {
            throw new RuntimeException(impossible);
        }
        try {
            return (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(new ByteArrayInputStream(out.toByteArray()));
        } catch (CertificateException e) {
            // The certificate has just been encoded by this builder.
            // This error is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    private byte[] encodeTbsCertificate() {
        final byte[] tbsCertificate;
        try (final ByteArrayOutputStream tbsOut = new ByteArrayOutputStream();
                final Asn1Writer writer = Asn1.getWriter(tbsOut)) {
            // TBSCertificate
            writer.writeStartSequence();
            {
                // X509v3.
                writer.writeStartExplicitTag(Asn1Tag.contextSpecific().constructed().number(0));
                writer.writeInteger(VERSION_3);
                writer.writeEndExplicitTag();
                // Serial number.
                writer.writeBigInteger(serialNumber);
                // Signature algorithm OID.
                writeSignatureAlgorithm(writer);
                // Issuer DN.
                writer.writeName(issuerDn);
                // Validity.
                {
                    writer.writeStartSequence();
                    writeValidityTime(notBefore, writer);
                    writeValidityTime(notAfter, writer);
                    writer.writeEndSequence();
                }
                // Subject DN.
                writer.writeName(subjectDn);
                // Public key.
                writer.writeAsn1Element(publicKey.getEncoded());
                // Extensions
                writeExtensions(writer);
            }
            writer.writeEndSequence();
            tbsCertificate = tbsOut.toByteArray();
        } catch (IOException impossible) {
            throw new RuntimeException(impossible);
        }
        return tbsCertificate;
    }

    private void writeValidityTime(final Instant validityTime, final Asn1Writer writer) throws IOException {
        // Times before 2050 are encoded as UTCTime, later ones as GeneralizedTime.
        if (validityTime.isBefore(RFC5280_CUTOVER)) {
            writer.writeUtcTime(validityTime);
        } else {
            writer.writeGeneralizedTime(validityTime);
        }
    }

    private void writeSignatureAlgorithm(final Asn1Writer writer) throws IOException {
        // AlgorithmIdentifier: the OID, followed by the parameters when there are any.
        writer.writeStartSequence();
        writer.writeObjectIdentifier(signatureAlgorithmOid);
        try {
            final AlgorithmParameters parameters = signatureAlgorithm.getParameters();
            if (parameters != null) {
                writer.writeAsn1Element(parameters.getEncoded());
            }
        } catch (UnsupportedOperationException ignored) {
            // Some signature implementations do not support getParameters(): write no parameters.
        }
        writer.writeEndSequence();
    }

    private void writeExtensions(final Asn1Writer writer) throws IOException {
        // RFC5280 Section 4.1.2.9 Extensions -> sequence
        if (!extensions.isEmpty()) {
            writer.writeStartExplicitTag(Asn1Tag.contextSpecific().constructed().number(3));
            writer.writeStartSequence();
            for (final CertificateExtension extension : extensions) {
                extension.writeExtension(writer);
            }
            writer.writeEndSequence();
            writer.writeEndExplicitTag();
        }
    }

    private byte[] sign(final byte[] tbsCertificate, final SecureRandom random)
            throws InvalidKeyException, SignatureException {
        signatureAlgorithm.initSign(privateKey, random);
        signatureAlgorithm.update(tbsCertificate);
        return signatureAlgorithm.sign();
    }

    private static final class CertificateExtension {
        private final boolean isCritical;
        private final String oid;
        private final Consumer<Asn1Writer, IOException> encoder;

        CertificateExtension(final boolean isCritical, final String oid, final Consumer<Asn1Writer, IOException> encoder) {
            this.isCritical = isCritical;
            this.oid = oid;
            this.encoder = encoder;
        }

        private Asn1Writer writeExtension(final Asn1Writer writer) throws IOException {
            // Section 4.2 of RFC 3280
            writer.writeStartSequence();
            writer.writeObjectIdentifier(oid);
            if (isCritical) {
                writer.writeBoolean(true);
            }
            final ByteStringBuilder builder = new ByteStringBuilder();
            encoder.accept(Asn1.getWriter(builder));
            writer.writeOctetString(builder);
            writer.writeEndSequence();
            return writer;
        }
    }
}
