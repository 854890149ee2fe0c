package com.jalvivio.client.android.util;

/**
 * Base64 for HTTP Basic credentials: standard alphabet, padded, on one line.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
