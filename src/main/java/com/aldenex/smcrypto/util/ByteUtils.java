/*
 * Converts between UTF-8 text, bytes and lowercase hex. hexToBytes reports bad input with null,
 * which the cipher classes turn into their own exceptions.
 */
package com.aldenex.smcrypto.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

/**
 * 字节数组与字符串、十六进制的转换，文本一律按 UTF-8。
 *
 */
public class ByteUtils {

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String bytesToHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    /**
     * @return 字节数组；不是合法的十六进制串时返回 null。
     */
    public static byte[] hexToBytes(String hex) {
        // Null, empty and odd-length strings such as "abc" are refused before decoding.
        if (StringUtils.isEmpty(hex) || hex.length() % 2 != 0) {
            return null;
        }
        try {
            return Hex.decode(hex);
        } catch (DecoderException e) {
            return null;
        }
    }
}
