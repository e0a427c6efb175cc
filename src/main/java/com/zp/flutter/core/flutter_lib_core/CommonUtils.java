/*
 * Hashes the app's signing certificate with the named MessageDigest algorithm and returns it as
 * lowercase hex, or null when that fails.
 */
package com.zp.flutter.core.flutter_lib_core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;

public class CommonUtils {

    /**
     * 应用签名证书的摘要（十六进制），algorithm 如 "MD5"、"SHA1"；取不到时返回 null。
     */
    public static String getAppSignatureHash(Context context, String algorithm) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Only the first signature is digested, so an app signed with several certificates is
            // identified by that one alone.
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // An unknown algorithm name makes getInstance throw, which the catch below turns into
            // null.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return Hex.toHexString(digest.digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
