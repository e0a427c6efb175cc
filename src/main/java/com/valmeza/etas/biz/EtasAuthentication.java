package com.valmeza.etas.biz;

import android.content.Context;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.utils.MyLog;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

/**
 * Checks a PIN or gesture secret against the digest that EtasRegister kept.
 */
public class EtasAuthentication {

    private final IfaaBaseInfo ifaaBaseInfo;

    public EtasAuthentication(IfaaBaseInfo ifaaBaseInfo) {
        this.ifaaBaseInfo = ifaaBaseInfo;
    }

    /** false when no secret is kept for the user or it differs. */
    public boolean verifyPassword(byte[] secret) {
        try {
            // Uses the same file and key as EtasRegister, so the auth type, transaction type and
            // user must match the ones used at registration.
            String kept = ifaaBaseInfo.getContext().getSharedPreferences(EtasRegister.NAME, Context.MODE_PRIVATE)
                    .getString(EtasRegister.key(ifaaBaseInfo), null);
            if (kept == null) {
                return false;
            }
            // The salt is the hex before ':'. A kept value with no ':' makes substring throw, and
            // the result is false.
            String computed = EtasRegister.digest(secret, Hex.decode(kept.substring(0, kept.indexOf(':'))));
            // The whole "salt:digest" strings are compared, without stopping at the first byte
            // that differs.
            return MessageDigest.isEqual(kept.getBytes(StandardCharsets.US_ASCII), computed.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            MyLog.error("EtasAuthentication verifyPassword error:" + e.getMessage());
            // Any failure, including a malformed kept value, counts as a mismatch.
            return false;
        }
    }
}
