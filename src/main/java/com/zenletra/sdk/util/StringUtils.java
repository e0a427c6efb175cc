package com.zenletra.sdk.util;

public class StringUtils {

    /**
     * Unlike CommonUtils.isBlank, text of only spaces is not empty.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** Null-safe: two nulls are equal, a null and a text are not. */
    public static boolean equals(String a, String b) {
        // Case-sensitive.
        return a == null ? b == null : a.equals(b);
    }
}
