/*
 * Null-or-empty check; strings of only whitespace count as non-empty.
 */
package com.aldenex.smcrypto.util;

/**
 * 字符串工具。
 *
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
