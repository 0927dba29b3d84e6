package org.braledex.opendj.io;

import org.braledex.util.Reject;

/**
 * Builds single-byte ASN.1 BER tags, for example
 * {@code Asn1Tag.contextSpecific().constructed().number(0)} gives {@code 0xA0}.
 */
public final class Asn1Tag {
    private static final Asn1Tag UNIVERSAL = new Asn1Tag(0x00);
    private static final Asn1Tag APPLICATION = new Asn1Tag(0x40);
    private static final Asn1Tag CONTEXT_SPECIFIC = new Asn1Tag(0x80);
    private static final int CONSTRUCTED = 0x20;

    private final int bits;

    private Asn1Tag(final int bits) {
        this.bits = bits;
    }

    /**
     * Starts a tag of the universal class.
     *
     * @return A primitive tag builder of the universal class.
     */
    public static Asn1Tag universal() {
        return UNIVERSAL;
    }

    /**
     * Starts a tag of the application class.
     *
     * @return A primitive tag builder of the application class.
     */
    public static Asn1Tag application() {
        return APPLICATION;
    }

    /**
     * Starts a tag of the context-specific class.
     *
     * @return A primitive tag builder of the context-specific class.
     */
    public static Asn1Tag contextSpecific() {
        return CONTEXT_SPECIFIC;
    }

    /**
     * Makes the tag a constructed one.
     *
     * @return A constructed tag builder of the same class.
     */
    public Asn1Tag constructed() {
        return new Asn1Tag(bits | CONSTRUCTED);
    }

    /**
     * Returns the tag with the given number.
     *
     * @param number
     *            The tag number, from 0 to 30.
     * @return The tag byte.
     */
    public byte number(final int number) {
        Reject.ifTrue(number < 0 || number > 30, "A tag number must be between 0 and 30");
        return (byte) (bits | number);
    }
}
