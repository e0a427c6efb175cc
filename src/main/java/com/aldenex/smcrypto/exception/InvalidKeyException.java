/*
 * Thrown when a hex key or IV is unreadable, out of range or of the wrong length.
 */
package com.aldenex.smcrypto.exception;

/**
 * 非法密钥异常。
 *
 */
public class InvalidKeyException extends Exception {

    public InvalidKeyException(String message) {
        super(message);
    }

    public InvalidKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
