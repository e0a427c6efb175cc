package com.zenletra.sdk.auth;

import com.zenletra.sdk.auth.message.AuthenticatorResponse;

/**
 * What the authenticator reports while it processes a message: onStatus 1 waiting for input,
 * 2 inputting, 103 no match, 100 matched; then one onResult.
 */
public interface AuthenticatorCallback {
    /**
     * status is one of 1, 2, 103 or 100; a 103 here reports a failed match while input goes on,
     * not the final result.
     */
    void onStatus(int status);

    /**
     * Called once per message, after the last onStatus; only the response's result tells success.
     */
    void onResult(AuthenticatorResponse response);
}
