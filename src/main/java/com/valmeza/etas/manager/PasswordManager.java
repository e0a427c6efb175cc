package com.valmeza.etas.manager;

import android.content.Context;

/**
 * Locks a PIN or gesture check after too many wrong tries, per auth type, transaction type and
 * user, until the secret is set again or checked right.
 */
public class PasswordManager {

    private static final String NAME = "etas_password_lock";

    /** The storage key of a secret or a lock. */
    public static String key(int authType, String transactionType, String userId) {
        // The parts are joined with "_" as they are, so type 2, "pay" and user "u1" give
        // "2_pay_u1". A null part becomes "null". Because "_" inside a part is not escaped,
        // ("a_b", "c") and ("a", "b_c") give the same key.
        return authType + "_" + transactionType + "_" + userId;
    }

    public static void lock(Context context, int authType, String transactionType, String userId) {
        setLocked(context, key(authType, transactionType, userId), true);
    }

    public static void unlock(Context context, int authType, String transactionType, String userId) {
        setLocked(context, key(authType, transactionType, userId), false);
    }

    public static boolean isLocked(Context context, int authType, String transactionType, String userId) {
        // A key that was never written reads as unlocked.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key(authType, transactionType, userId), false);
    }

    private static void setLocked(Context context, String key, boolean locked) {
        // commit writes before returning, so the new state is stored once this call ends. unlock
        // stores false rather than removing the key.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, locked).commit();
    }
}
