/*
 * Wraps one SM4 key around the library's ECB and CBC text calls: each method passes the stored
 * key, plus the caller's IV for CBC, straight through. Any exception is printed and turned into an
 * empty string.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt.sm4;

import com.aldenex.smcrypto.Sm4Utils;

/**
 * SM4加解密，十六进制密钥与 IV，密文为十六进制；由 com.aldenex.smcrypto.Sm4Utils 完成。
 * 内容为空、密钥或密文不合法时返回空串。
 */
public class SM4Utils {
    /**
     * Set once in the constructor and shared by all four calls, so text encrypted here decrypts
     * only with an SM4Utils holding the same key.
     */
    private final String secretKey;

    public SM4Utils(String secretKey) {
        this.secretKey = secretKey;
    }

    public String encryptData_ECB(String plainText) {
        try {
            return Sm4Utils.ECB.encryptFromText(plainText, secretKey);
        } catch (Exception e) {
            // The stack trace goes to standard error; the caller sees only the empty string below.
            e.printStackTrace();
            return "";
        }
    }

    public String decryptData_ECB(String cipherText) {
        try {
            return Sm4Utils.ECB.decryptToText(cipherText, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String encryptData_CBC(String plainText, String ivHex) {
        try {
            return Sm4Utils.CBC.encryptFromText(plainText, secretKey, ivHex);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String decryptData_CBC(String cipherText, String ivHex) {
        try {
            return Sm4Utils.CBC.decryptToText(cipherText, secretKey, ivHex);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
