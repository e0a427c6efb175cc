/*
 * Maps each user key type to the int that getValue returns: 1 for RSA-2048, 2 for EC P-256.
 */
package com.zenletra.sdk.authenticatorservice.compat.constants;

/**
 * 用户密钥的类型。
 */
public enum KeyType {
    KEY_RSA2048(1),
    KEY_ECDSA256(2);

    private final int value;

    KeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
