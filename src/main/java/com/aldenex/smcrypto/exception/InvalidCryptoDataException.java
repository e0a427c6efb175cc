/*
 * Thrown when ciphertext is not valid hex, is not whole blocks, or is rejected by the cipher.
 */
package com.aldenex.smcrypto.exception;

/**
 * 非法密文异常。
 *
 */
public class InvalidCryptoDataException extends Exception {

    public InvalidCryptoDataException(String message) {
        super(message);
    }

    public InvalidCryptoDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
