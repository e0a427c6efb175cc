package com.valmeza.etas.biz;

import android.content.Context;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.manager.PasswordManager;
import com.valmeza.etas.utils.MyLog;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * Sets the PIN or gesture secret of a user. Only a salted PBKDF2 digest of it is kept, in the
 * app's private storage, per auth type, transaction type and user; never the secret itself.
 */
public class EtasRegister {

    /**
     * EtasAuthentication reads this same preferences file.
     */
    static final String NAME = "etas_password";
    /**
     * The count is not kept with the digest, so changing it makes every kept digest fail to
     * verify.
     */
    private static final int ITERATIONS = 10000;

    private final IfaaBaseInfo ifaaBaseInfo;

    public EtasRegister(IfaaBaseInfo ifaaBaseInfo) {
        this.ifaaBaseInfo = ifaaBaseInfo;
    }

    static String key(IfaaBaseInfo info) {
        // A change in auth type, transaction type or user gives a separate entry.
        return PasswordManager.key(info.getAuthType().getValue(), info.getTransactionType(), info.getUserID());
    }

    /** "salt:digest" in hex. */
    static String digest(byte[] secret, byte[] salt) throws Exception {
        // PBEKeySpec takes chars, so the secret is hex-encoded first: {0x01, 0xAB} becomes "01ab".
        // The 256-bit result is 64 hex digits.
        KeySpec spec = new PBEKeySpec(Hex.toHexString(secret).toCharArray(), salt, ITERATIONS, 256);
        return Hex.toHexString(salt) + ":" + Hex.toHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    /** Keeps the secret's digest; false when one is kept already and overwrite is false, or on failure. */
    public boolean setPassword(byte[] secret, boolean overwrite) {
        try {
            android.content.SharedPreferences preferences = ifaaBaseInfo.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
            // Without overwrite, an existing entry is left as it is.
            if (!overwrite && preferences.contains(key(ifaaBaseInfo))) {
                return false;
            }
            // A new salt on every set means the same secret is stored differently each time. The
            // result is 32 + 1 + 64 = 97 characters.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // commit writes synchronously and returns whether the write succeeded.
            return preferences.edit().putString(key(ifaaBaseInfo), digest(secret, salt)).commit();
        } catch (Exception e) {
            MyLog.error("EtasRegister setPassword error:" + e.getMessage());
            return false;
        }
    }
}
