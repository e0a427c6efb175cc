package com.zenletra.sdk.authenticatorservice.compat.exception;

/**
 * An authenticator failure with its error code (1001 bad request, 1002 user key, 1003 no device
 * key, 1004 signing); UNKNOWN where the thrower gives none.
 */
public class AuthenticatorException extends Exception {
    /**
     * Used when the thrower gives no code.
     */
    public static final int UNKNOWN = -1;

    private final int code;

    public AuthenticatorException(String message) {
        this(UNKNOWN, message);
    }

    public AuthenticatorException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Throwable(cause) takes the cause's toString() as this exception's message.
     */
    public AuthenticatorException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
