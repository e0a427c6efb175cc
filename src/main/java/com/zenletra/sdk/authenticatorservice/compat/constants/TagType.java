/*
 * Gives each TLV tag of the authenticator's messages its 16-bit value; getValue returns the short
 * that TLV reads, compares and writes.
 */
package com.zenletra.sdk.authenticatorservice.compat.constants;

/**
 * TLV tags of the authenticator's messages. A tag with the DIRECTORY bit set holds child TLVs.
 */
public enum TagType {
    TAG_AUTH_VERSION(0x0001),
    TAG_TOKEN(0x0002),
    TAG_CHALLENGE(0x0003),
    TAG_REG_TYPE(0x0004),
    TAG_REG_DATA(0x0005),
    TAG_AUTH_TYPE(0x0006),
    TAG_AUTH_DATA(0x0007),
    TAG_DEREG_DATA(0x0008),
    TAG_PUB_ALG_ENCODE(0x0009),
    TAG_PUBKEY(0x000A),
    TAG_KEY_TYPE(0x000B),
    TAG_DEVICE_ID(0x000C),
    TAG_REGINFO(0x000D),
    TAG_LEVEL(0x000E),
    TAG_SIGN_ALGORITHM(0x000F),
    TAG_SIGNATURE(0x0010),

    /**
     * These tags carry 0x1000, the DIRECTORY bit, so TLV.decode parses their values as child TLVs,
     * while tags 0x0001 to 0x0010 hold plain values.
     */
    TAG_REG_REQUEST(0x1001),
    TAG_AUTH_REQUEST(0x1002),
    TAG_DEREG_REQUEST(0x1003),
    TAG_REG_RESPONSE(0x1004),
    TAG_AUTH_RESPONSE(0x1005),
    TAG_KRD(0x1006),
    TAG_SIGNED_DATA(0x1007);

    public static final short DIRECTORY = 0x1000;

    private final short value;

    TagType(int value) {
        // The narrowing cast keeps the low 16 bits, and every value here fits, the largest being
        // 0x1007.
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }
}
