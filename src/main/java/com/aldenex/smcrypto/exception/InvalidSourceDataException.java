/*
 * Thrown when the text to encrypt is null or empty, or when the padded cipher fails.
 */
package com.aldenex.smcrypto.exception;

/**
 * 非法原文异常。
 *
 */
public class InvalidSourceDataException extends Exception {

    public InvalidSourceDataException(String message) {
        super(message);
    }

    public InvalidSourceDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
