/*
 * Two cipher modes, C1C2C3 and C1C3C2, holding fixed values 0 and 1.
 */
package com.aldenex.smcrypto;

/**
 * 密码模式。
 *
 */
public enum CipherMode {
    C1C2C3(0), C1C3C2(1);

    private final int value;

    CipherMode(int value) {
        this.value = value;
    }
}
