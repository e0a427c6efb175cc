package com.zenletra.sdk.auth.message;

/**
 * The authenticator's answer: a result (100 success, 102 cancelled, 103 failed, 113 timeout,
 * 129 locked, 405 nothing returned, else an AuthenticatorException code), the Base64 text of its
 * TLV response on success, and an error message otherwise.
 */
public class AuthenticatorResponse {
    /**
     * Results 405 and the AuthenticatorException codes have no constant here, so compare getResult
     * with those numbers too.
     */
    public static final int RESULT_SUCCESS = 100;
    public static final int RESULT_CANCELED = 102;
    public static final int RESULT_FAILED = 103;
    public static final int RESULT_TIMEOUT = 113;
    public static final int RESULT_LOCKED = 129;

    private final int result;
    private final String data;
    private final String errorMessage;

    /**
     * data is meant only for RESULT_SUCCESS, and errorMessage for the other results; either may be
     * null.
     */
    public AuthenticatorResponse(int result, String data, String errorMessage) {
        this.result = result;
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public int getResult() {
        return result;
    }

    public String getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
