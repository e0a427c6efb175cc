/*
 * Treats null, empty and whitespace-only text alike as blank.
 */
package com.zenletra.sdk.util;

public class CommonUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
