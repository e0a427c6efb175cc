/*
 * Holds a single nested enum, IFAA_SECURE_LEVEL, whose only constant (a key kept per device) has
 * the value 2.
 */
package com.zenletra.sdk.authenticatorservice.compat.constants;

/**
 * 密钥保存的安全级别。
 */
public class SecureLevel {

    public enum IFAA_SECURE_LEVEL {
        SECURITY_LEVEL_KEYSTORE_PER_DEVICE(2);

        private final int value;

        IFAA_SECURE_LEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
