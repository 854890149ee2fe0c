package com.jalvivio.client.android.util;

public class StringUtil {
    /**
     * Returns the value without leading and trailing whitespace, or null when that leaves nothing.
     */
    public static String trimOrNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
