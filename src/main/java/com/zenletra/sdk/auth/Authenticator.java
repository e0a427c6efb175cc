/*
 * Handles one server message by type. Register and authenticate first run a user check and build
 * the signed TLV answer only once it succeeds; deregister deletes the token's key and succeeds at
 * once. The current check is kept in running under the instance lock, and a newer check takes its
 * place. end lets only the current check report, so a replaced or cancelled check stays silent.
 * The callback gets statuses during a check and at most one onResult for each check.
 */
package com.zenletra.sdk.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Base64;

import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.AuthRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.RegRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.RegResponseParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.UnReqRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The authenticator of one auth type (1 fingerprint, through Android's FingerprintManager; 2 PIN
 * and 3 gesture, through AuthManager's screens). It reads the server's TLV request, lets the user
 * prove presence, and answers the signed TLV response: for register RegResponseParam's encoding,
 * for authenticate the token and challenge signed with the user's key; deregister forgets the
 * token's user key. The request's reg or auth data names the user, whose PIN or gesture is checked.
 */
public class Authenticator {
    /**
     * The number of wrong attempts allowed before a check ends as locked.
     */
    private static final int MAX_FAILURES = 5;

    private final Context context;
    private final int authType;
    /**
     * The check whose outcome will be reported. It is read and written only under this instance's
     * lock and is null when no check runs.
     */
    private Check running;

    public Authenticator(Context context, int authType) {
        this.context = context;
        this.authType = authType;
    }

    public Context getContext() {
        return context;
    }

    private FingerprintManager fingerprintManager() {
        return context.getSystemService(FingerprintManager.class);
    }

    private boolean isFingerprint() {
        // Any type other than PIN or gesture is treated as fingerprint, so unknown values also go
        // to FingerprintManager.
        return authType != AuthManager.AUTH_TYPE_PIN && authType != AuthManager.AUTH_TYPE_GESTURE;
    }

    public boolean isSupported() {
        // PIN and gesture need no hardware, so they always count as supported; for fingerprint, a
        // missing system service also gives false.
        if (!isFingerprint()) {
            return true;
        }
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolled() {
        // PIN and gesture report enrolled without looking at any stored secret.
        if (!isFingerprint()) {
            return true;
        }
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public String getDeviceId() {
        byte[] deviceId = DeviceManager.getDeviceId(context);
        return deviceId == null ? null : new String(deviceId, StandardCharsets.UTF_8);
    }

    /** Answers through the callback: statuses while the user checks, then one result. */
    public void process(AuthenticatorMessage message, AuthenticatorCallback callback) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which is caught
            // below and becomes result 1001.
            byte[] request = Base64.decode(message.getData(), Base64.DEFAULT);
            if (message.getType() == AuthenticatorMessage.TYPE_REGISTER) {
                RegRequestParam param = new RegRequestParam(request);
                // The answer is passed as a lambda so the response is built only after the user is
                // verified.
                verifyUser(callback, true, param.getRegData(), () -> register(param));
            } else if (message.getType() == AuthenticatorMessage.TYPE_AUTHENTICATE) {
                AuthRequestParam param = new AuthRequestParam(request);
                verifyUser(callback, false, param.getAuthData(), () -> authenticate(param));
            } else if (message.getType() == AuthenticatorMessage.TYPE_DEREGISTER) {
                UnReqRequestParam param = new UnReqRequestParam(request);
                // Deregister skips the user check and reports success with empty data.
                UserManager.deleteKey(param.getToken());
                callback.onResult(new AuthenticatorResponse(AuthenticatorResponse.RESULT_SUCCESS, "", null));
            } else {
                // Unknown types fail with 1001 without starting a check, so running stays as it
                // was.
                callback.onResult(new AuthenticatorResponse(1001, null, "unsupported message type " + message.getType()));
            }
        } catch (AuthenticatorException | IllegalArgumentException e) {
            // Parse errors, and these two exception types from starting a check, become a single
            // failure result.
            callback.onResult(failure(e));
        }
    }

    /** Ends the running check with result 102; does nothing when no check runs. */
    public synchronized void cancel() {
        // end takes the same lock again, which Java's reentrant monitors allow. Because 102 is not
        // success, end also cancels the fingerprint signal and AuthManager.
        if (running != null) {
            running.end(new AuthenticatorResponse(AuthenticatorResponse.RESULT_CANCELED, null, "canceled"));
        }
    }

    private byte[] register(RegRequestParam param) throws AuthenticatorException {
        AuthInfoManager.getInstance().setCurrentAuth(authType, new byte[0]);
        return new RegResponseParam(context, param).genResponseEncode();
    }

    private byte[] authenticate(AuthRequestParam param) throws AuthenticatorException {
        byte[] token = param.getToken();
        byte[] challenge = param.getChallenge();
        // Both fields are required; without them the check fails with 1001, even though the user
        // was already verified.
        if (token == null || challenge == null) {
            throw new AuthenticatorException(1001, "authRequest without token or challenge");
        }
        // The signed data holds the token and then the challenge. Its value is encoded from those
        // children before signing, so the signature covers exactly the bytes placed in the
        // response.
        TLV signedData = new TLV(TagType.TAG_SIGNED_DATA.getValue());
        signedData.setChildren(Arrays.asList(new TLV(TagType.TAG_TOKEN.getValue(), token), new TLV(TagType.TAG_CHALLENGE.getValue(), challenge)));
        signedData.setValue(signedData.encodeValue());
        TLV response = new TLV(TagType.TAG_AUTH_RESPONSE.getValue());
        // The response is the signed data followed by a signature made with the key found for this
        // token.
        response.setChildren(Arrays.asList(signedData, new TLV(TagType.TAG_SIGNATURE.getValue(), UserManager.sign(token, signedData.getValue()))));
        return response.encode();
    }

    private static AuthenticatorResponse failure(Exception e) {
        // An AuthenticatorException keeps its own code; any other exception maps to 1001, and a
        // null message becomes the text null.
        int code = e instanceof AuthenticatorException ? ((AuthenticatorException) e).getCode() : 1001;
        return new AuthenticatorResponse(code, null, String.valueOf(e.getMessage()));
    }

    private void verifyUser(AuthenticatorCallback callback, boolean register, byte[] user, Answer answer) {
        // The check becomes current before the sensor or screen starts, so a callback that arrives
        // at once is already accepted by active and end.
        Check check = new Check(callback, answer);
        synchronized (this) {
            running = check;
        }
        callback.onStatus(1);
        if (isFingerprint()) {
            // A null crypto object checks the fingerprint without binding a key; the check's
            // signal lets end stop the sensor.
            fingerprintManager().authenticate(null, check.signal, 0, check, null);
        } else {
            // The user bytes from the reg or auth data are read as UTF-8 and name the user whose
            // PIN or gesture AuthManager checks.
            AuthManager.getInstance().start(context, authType, register, new String(user, StandardCharsets.UTF_8), check);
        }
    }

    /** The signed TLV response, made once the user is verified. */
    private interface Answer {
        byte[] make() throws AuthenticatorException;
    }

    /** One check of the user (by fingerprint, or by AuthManager's screen); it ends once, whatever ends it first. */
    private class Check extends FingerprintManager.AuthenticationCallback implements AuthManager.Listener {
        /**
         * Lets end stop a fingerprint check that is still running.
         */
        final CancellationSignal signal = new CancellationSignal();
        final AuthenticatorCallback callback;
        final Answer answer;
        /**
         * Counts wrong attempts for this check alone; each new check starts again from 0.
         */
        int failures;

        Check(AuthenticatorCallback callback, Answer answer) {
            this.callback = callback;
            this.answer = answer;
        }

        boolean active() {
            synchronized (Authenticator.this) {
                return running == this;
            }
        }

        void end(AuthenticatorResponse response) {
            synchronized (Authenticator.this) {
                // Clearing running under the lock makes end do its work once. Whichever of
                // success, error, failure limit or cancel arrives first reports, and any later
                // call returns here.
                if (running != this) {
                    return;
                }
                running = null;
            }
            // Nothing is cancelled on success; otherwise both the fingerprint signal and
            // AuthManager are cancelled, whichever of them this check used.
            if (response.getResult() != AuthenticatorResponse.RESULT_SUCCESS) {
                signal.cancel();
                AuthManager.getInstance().cancel(this);
            }
            // Called outside the lock, so a slow callback does not hold up cancel or the start of
            // a new check.
            callback.onResult(response);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            onVerified();
        }

        @Override
        public void onError(int code, String message) {
            // Codes from AuthManager are passed on unchanged as the result.
            end(new AuthenticatorResponse(code, null, message));
        }

        @Override
        public void onVerified() {
            // A check that was replaced or has already ended ignores a late verification.
            if (!active()) {
                return;
            }
            // The success status is sent before the answer is built, so the caller can see it even
            // when building then fails.
            callback.onStatus(AuthenticatorResponse.RESULT_SUCCESS);
            try {
                end(new AuthenticatorResponse(AuthenticatorResponse.RESULT_SUCCESS, Base64.encodeToString(answer.make(), Base64.NO_WRAP), null));
            } catch (AuthenticatorException e) {
                end(failure(e));
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (!active()) {
                return;
            }
            callback.onStatus(AuthenticatorResponse.RESULT_FAILED);
            // With MAX_FAILURES at 5, the first four misses only send RESULT_FAILED statuses; the
            // fifth also ends the check as RESULT_LOCKED.
            if (++failures >= MAX_FAILURES) {
                end(new AuthenticatorResponse(AuthenticatorResponse.RESULT_LOCKED, null, "too many failed attempts"));
            }
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            int result;
            // Maps the platform's fingerprint errors onto result codes: lockouts to locked,
            // cancels to canceled, timeout to timeout, and anything else to failed. The cancel
            // caused by end's own signal.cancel arrives after running is cleared, so end ignores
            // it.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                result = AuthenticatorResponse.RESULT_LOCKED;
            } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                result = AuthenticatorResponse.RESULT_CANCELED;
            } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                result = AuthenticatorResponse.RESULT_TIMEOUT;
            } else {
                result = AuthenticatorResponse.RESULT_FAILED;
            }
            end(new AuthenticatorResponse(result, null, String.valueOf(errString)));
        }
    }
}
