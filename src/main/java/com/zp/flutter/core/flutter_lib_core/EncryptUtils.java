/*
 * Computes a file's MD5 digest as lowercase hex, reading the file in 1 KB pieces so the whole file
 * is never held in memory.
 */
package com.zp.flutter.core.flutter_lib_core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

    //获取path文件的MD5值
    public static String getFileApkMD5(String path) {
        try {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(new File(path));
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            BigInteger bigInt = new BigInteger(1, digest.digest());
            // Signum 1 keeps the number positive, and %032x pads leading zeros so the result is
            // always 32 hex characters.
            String value = String.format("%032x", bigInt);
            in.close();
            return value;
        } catch (NoSuchAlgorithmException | IOException e) {
        }
        // A missing file, a read failure or an unavailable MD5 algorithm ends here and yields
        // null.
        return null;
    }
}
