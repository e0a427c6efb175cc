/*
 * Numbers the public key encodings; IFAAPubkey.getEncoded gives the X9.62 point for 2 and the RSA
 * modulus for any other number.
 */
package com.zenletra.sdk.authenticatorservice.compat.constants;

/**
 * 公钥的编码方式。
 */
public enum PubkeyEncodeType {
    KEY_ENCODE_ALG_RSA_2048_PSS_RAW(1),
    KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW(2);

    private final int value;

    PubkeyEncodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
