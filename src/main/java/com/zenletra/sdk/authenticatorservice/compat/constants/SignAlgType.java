/*
 * Numbers the signature algorithms by their int: 1 for RSA with SHA-256 and 2 for ECDSA with
 * SHA-256.
 */
package com.zenletra.sdk.authenticatorservice.compat.constants;

/**
 * 签名算法。
 */
public enum SignAlgType {
    SIGN_ALG_RSA_SHA256_RAW(1),
    SIGN_ALG_ECDSA_SHA256_RAW(2);

    private final int value;

    SignAlgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
