package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.valmeza.etas.activity.GestureLockActivity;
import com.valmeza.etas.activity.PinAuthActivity;
import com.valmeza.etas.activity.PinSettingActivity;
import com.valmeza.etas.constants.IfaaConstants;
import com.valmeza.etas.manager.PasswordManager;
import com.zenletra.sdk.authenticatorservice.pin.constants.PinConstants;

import java.util.function.Consumer;

/**
 * The PIN and gesture checks: starts the screen that enrols or checks the user's secret and waits;
 * the screen's doRegister, doAuthenticate or doError (from any thread) ends the check on the main
 * thread.
 */
public class AuthManager {
    /** Auth types of the SDK (IfaaBaseInfo.IFAAAuthTypeEnum) that AuthManager checks. */
    public static final int AUTH_TYPE_PIN = 2;
    public static final int AUTH_TYPE_GESTURE = 3;
    /** The result of a gesture check that is locked (as AuthenticatorResponse's). */
    private static final int RESULT_LOCKED = 129;

    private static final AuthManager INSTANCE = new AuthManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener waiting;

    /** How a check ends: the user enrolled or matched the secret, or an error with its code. */
    public interface Listener {
        void onVerified();

        void onError(int code, String message);
    }

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    /** Starts the screen of the auth type, for enrolment (register) or a check, and waits. */
    public void start(Context context, int authType, boolean register, String userId, Listener listener) {
        // Only a gesture check, not enrolment, is refused when locked. The listener hears at once,
        // on the calling thread, and no screen starts.
        if (!register && authType == AUTH_TYPE_GESTURE && PasswordManager.isLocked(context, authType, null, userId)) {
            listener.onError(RESULT_LOCKED, "gesture check locked");
            return;
        }
        // One check waits at a time: a new start replaces the earlier listener, which then hears
        // no outcome.
        synchronized (this) {
            waiting = listener;
        }
        Intent intent = new Intent();
        if (authType == AUTH_TYPE_GESTURE) {
            intent.setClass(context, GestureLockActivity.class);
            intent.putExtra(IfaaConstants.IFAA_KEY_IS_REGISTER_VIEW, register);
            intent.putExtra(IfaaConstants.IFAA_KEY_USER_ID, userId);
        } else {
            intent.setClass(context, register ? PinSettingActivity.class : PinAuthActivity.class);
            intent.putExtra(PinConstants.PIN_KEY_USER_ID, userId);
        }
        // NEW_TASK is required when context is not an Activity, e.g. the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Stops waiting for the listener's check, which has ended otherwise. */
    public synchronized void cancel(Listener listener) {
        // Compared by identity, so a newer check's listener keeps waiting.
        if (waiting == listener) {
            waiting = null;
        }
    }

    /**
     * Enrolment and a match end the same way.
     */
    public void doRegister() {
        end(Listener::onVerified);
    }

    public void doAuthenticate() {
        end(Listener::onVerified);
    }

    public void doError(int code, String message) {
        end(listener -> listener.onError(code, message));
    }

    /**
     * Taking and clearing the listener under the lock ends each check once, even if a screen
     * reports twice.
     */
    private void end(Consumer<Listener> outcome) {
        final Listener listener;
        synchronized (this) {
            listener = waiting;
            waiting = null;
        }
        if (listener != null) {
            // Posted to the main thread and run outside the lock, so the listener may start
            // another check.
            mainHandler.post(() -> outcome.accept(listener));
        }
    }
}
